/*
 * Runs an Android Auto listener on one secondary Bluetooth radio. It opens an RFCOMM server on
 * AA_UUID, registers it with the manager, and accepts phones until the manager stops or the
 * coroutine is cancelled. Each accepted socket that refuseWhileBackedOff lets through gets its
 * handshake tagged with this radio's name. Any exception ends the loop and only chooses a log
 * level; no recovery is attempted.
 */
package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothAdapter

import com.evtavan.openheadunit.utils.AppLog

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun CoroutineScope.extraServer(extra: BluetoothAdapter, manager: NativeAaHandshakeManager, serviceName: String, radioName: String) {
    try {
        val server = extra.listenUsingRfcommWithServiceRecord("AA BT Listener", NativeAaHandshakeManager.AA_UUID)
        // Keeping the socket in the shared list lets it be closed from outside; closing it makes
        // the blocking accept() throw into the catch.
        manager.extraAaServerSockets.add(server)
        AppLog.i("NativeAA: ACTIVELY LISTENING on Android Auto UUID on secondary radio '$serviceName' [$radioName]")

        while (manager.isRunning && isActive) {
            val clientSocket = server.accept()
            if (clientSocket != null) {
                AppLog.i("NativeAA: Connection accepted (secondary radio '$serviceName' [$radioName]) from ${clientSocket.remoteDevice.name} (${clientSocket.remoteDevice.address})")
                if (!manager.refuseWhileBackedOff(clientSocket)) {
                    // Launched on manager.scope rather than this scope, so the loop returns to
                    // accept() at once.
                    manager.scope.launch(Dispatchers.IO + CoroutineName("NativeAa-Handshake-${clientSocket.remoteDevice.address}")) {
                        val link = BluetoothSocketLink(clientSocket)
                        manager.handleHandshake(link, radioName)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // A successful handoff closes every AA listener, so these secondary-radio server sockets
        // land here in the normal post-handoff path; only an error while running is a failure.
        when {
            // This is checked before isRunning, since the manager may still be running after a
            // handoff closes the listeners.
            manager.aaListenersClosedForSession -> AppLog.d("NativeAA: Secondary AA server closed after successful handoff ['$serviceName' $radioName].")
            manager.isRunning -> AppLog.e("NativeAA: Secondary AA server error ['$serviceName' $radioName]: ${e.message}", e)
            else -> AppLog.d("NativeAA: Secondary AA server closed cleanly ['$serviceName' $radioName].")
        }
    }
}
