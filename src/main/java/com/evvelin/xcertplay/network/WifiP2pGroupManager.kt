package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager

/** Creates and removes the car's Wi-Fi Direct group; [CreateActionListener] reports back here. */
class WifiP2pGroupManager(
    private val manager: WifiP2pManager,
    private val log: (String) -> Unit,
) {
    class CreateRequest(val createdNanos: Long = System.nanoTime()) {
        var completed = false
        var failure: P2pCreateRejected? = null
    }

    class StartAttempt(val channel: WifiP2pManager.Channel?, val request: CreateRequest?) {
        @Volatile var createSucceeded = false
        @Volatile var stopped = false
    }

    val stateLock = Any()
    @Volatile var startAttempt: StartAttempt? = null
    @Volatile var closed = false
    @Volatile var created = false

    fun removeGroup(channel: WifiP2pManager.Channel, wait: Boolean) {
        val done = java.util.concurrent.CountDownLatch(1)
        manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() = done.countDown()
            override fun onFailure(reason: Int) {
                diagnostic("Wi-Fi P2P removeGroup failed: ${failureReason(reason)}")
                done.countDown()
            }
        })
        if (wait) done.await(3, java.util.concurrent.TimeUnit.SECONDS)
    }

    fun failureReason(reason: Int): String = when (reason) {
        WifiP2pManager.ERROR -> "ERROR"
        WifiP2pManager.P2P_UNSUPPORTED -> "P2P_UNSUPPORTED"
        WifiP2pManager.BUSY -> "BUSY"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS"
        else -> "UNKNOWN"
    }

    fun diagnostic(message: String) = log(message)
}
