package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket

import com.evtavan.openheadunit.utils.AppLog

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Primary Android Auto accept loop: binds AA_UUID on the primary radio and accepts phone
 * connections, running each accepted connection through a handshake.
 *
 * [generation] identifies the listen session this loop was started for, so a stale loop bails
 * out once superseded.
 */
suspend fun CoroutineScope.aaAcceptLoop(
    adapter: BluetoothAdapter,
    generation: Int,
    manager: NativeAaHandshakeManager,
) {
    // Declared outside the try so the catch can hand this socket to onListenerLost.
    var serverSocket: BluetoothServerSocket? = null
    try {
        serverSocket =
            adapter.listenUsingRfcommWithServiceRecord("AA BT Listener", NativeAaHandshakeManager.AA_UUID)
        // A newer listen session superseded this one: release the socket and stop.
        if (generation != manager.listenerGeneration) {
            try {
                serverSocket?.close()
            } catch (_: Exception) {
            }
            return
        }
        // Published on the manager so it can be closed from outside; that close is what ends the
        // blocking accept() below, landing in the catch.
        manager.aaServerSocket = serverSocket
        AppLog.i("NativeAA: ACTIVELY LISTENING on Android Auto UUID (${NativeAaHandshakeManager.AA_UUID}) on radio [${manager.localRadioName}]... Waiting for phone to connect back!")

        // Both conditions are checked only between accepts, since accept() blocks. If either turns
        // false there, the function returns without the exit classification in the catch.
        while (manager.isRunning && isActive) {
            val clientSocket = serverSocket?.accept()
            if (clientSocket != null) {
                // A connection was accepted: the listener is healthy, so reset the recovery backoff.
                manager.listenerReopenAttempts = 0
                AppLog.i("NativeAA: Connection accepted from ${clientSocket.remoteDevice.name} (${clientSocket.remoteDevice.address}) on local radio [${manager.localRadioName}]")
                if (!manager.refuseWhileBackedOff(clientSocket)) {
                    // Launched on manager.scope, not this scope, so the loop goes straight back to
                    // accepting and the handshake is not tied to this loop's lifetime.
                    manager.scope.launch(Dispatchers.IO + CoroutineName("NativeAa-Handshake-${clientSocket.remoteDevice.address}")) {
                        val link = BluetoothSocketLink(clientSocket)
                        manager.handleHandshake(link, manager.localRadioName)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Classify the exit: a close after handoff, a normal stop, or a real failure while this
        // loop is still running and current. Only a failure triggers listener recovery.
        val superseded = generation != manager.listenerGeneration
        // Only a running, non-superseded loop that did not close for a handoff can be classed as
        // FAILED.
        when (AaListenerRecoveryPolicy.exitKind(
            manager.aaListenersClosedForSession,
            manager.isRunning && !superseded
        )) {
            AaListenerRecoveryPolicy.Exit.HANDOFF -> AppLog.d("NativeAA: AA Server socket closed after successful handoff.")
            AaListenerRecoveryPolicy.Exit.STOPPED -> AppLog.d("NativeAA: AA Server socket closed cleanly.")
            AaListenerRecoveryPolicy.Exit.FAILED -> {
                AppLog.e("NativeAA: AA Server socket error: ${e.message}", e)
                manager.onListenerLost(serverSocket, true)
            }
        }
    }
}
