/*
 * Clears any Wi-Fi Direct group left from earlier use, blocking the calling thread until the
 * framework answers or the timeout passes. It opens a P2P channel on the main looper, asks for the
 * current group, removes it if one is reported, and closes the channel afterwards either way.
 */
package com.privinor.core.engine

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Removes any leftover Wi-Fi Direct group.
 */
object WifiDirectReset {

    private const val TAG = "CarLink-P2P"

    /**
     * Removes a stale group if one exists, waiting at most [timeoutMillis]
     * for the answer. Best-effort: failures do not stop the caller.
     */
    fun removeGroup(context: Context, timeoutMillis: Long = 3_000L) {
        val manager = context.getSystemService(WifiP2pManager::class.java) ?: return
        val channel = runCatching {
            manager.initialize(context, Looper.getMainLooper(), null)
        }.getOrNull() ?: return
        // Every outcome counts the latch down once: no group, removal success or failure, or a
        // thrown request. So await returns at the first answer, or after timeoutMillis with the
        // result ignored.
        val done = CountDownLatch(1)
        runCatching {
            manager.requestGroupInfo(channel) { group ->
                if (group == null) {
                    done.countDown()
                } else {
                    Log.i(TAG, "removing leftover group ${group.networkName}")
                    manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
                        override fun onSuccess() = done.countDown()
                        override fun onFailure(reason: Int) {
                            Log.w(TAG, "removeGroup failed: $reason")
                            done.countDown()
                        }
                    })
                }
            }
        }.onFailure { done.countDown() }
        done.await(timeoutMillis, TimeUnit.MILLISECONDS)
        // Runs after success and timeout alike, so the channel never outlives the call.
        runCatching { channel.close() }
    }
}
