/*
 * Handles the platform's reply to one Wi-Fi P2P group creation request made through
 * WifiP2pGroupManager. Under the manager's state lock it marks the request completed once, records
 * either success or a P2pCreateRejected failure, and wakes threads waiting on that lock. A success
 * that arrives after the attempt was replaced or stopped, or after the manager closed, leads to
 * removal of the detached group.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager

internal class CreateActionListener(
    private val attempt: WifiP2pGroupManager.StartAttempt,
    private val manager: WifiP2pGroupManager,
    private val request: WifiP2pGroupManager.CreateRequest
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        val activeChannel = attempt.channel
        val removeDetachedGroup = synchronized(manager.stateLock) {
            // Only the first reply for a request changes state; a repeated or late reply returns
            // at once.
            if (request.completed) return
            request.completed = true
            attempt.createSucceeded = true
            // Attached only while this attempt is still current, still owns this request, is not
            // stopped, and the manager is open.
            val attached = manager.startAttempt === attempt &&
                attempt.request === request && !attempt.stopped && !manager.closed
            if (attached) {
                manager.created = true
                (manager.stateLock as Object).notifyAll()
                false
            } else {
                true
            }
        }
        // removeGroup is called outside the synchronized block, using the channel read before the
        // lock was taken.
        if (removeDetachedGroup && activeChannel != null) {
            manager.removeGroup(activeChannel, false)
        }
    }

    override fun onFailure(reason: Int) {
        val replyMs = (System.nanoTime() - request.createdNanos) / 1_000_000L
        synchronized(manager.stateLock) {
            // A failure for a request its attempt no longer holds is dropped, and it gets no
            // diagnostic line.
            if (request.completed || attempt.request !== request) return
            request.completed = true
            request.failure = P2pCreateRejected(
                reason,
                "Wi-Fi P2P createGroup failed: ${manager.failureReason(reason)} (code=$reason)",
                replyMs
            )
            (manager.stateLock as Object).notifyAll()
        }
        manager.diagnostic(
            "Wi-Fi P2P create rejected code=$reason reason=${manager.failureReason(reason)} replyMs=$replyMs"
        )
    }
}
