/*
 * Reacts to each connection state emitted by CommManager by updating the Bluetooth media address,
 * then dispatching to AapService. Connected, HandshakeComplete and TransportStarted count as
 * connected and publish the wireless session address unless self mode is on, the audio sink is off
 * or music goes over Bluetooth; Disconnected clears it. Connected and HandshakeComplete launch
 * projection, and TransportStarted marks a live session and resets handshake failures.
 */
package com.evtavan.openheadunit.aap

import android.content.Intent
import com.evtavan.openheadunit.HostIntegration
import com.evtavan.openheadunit.connection.CommManager
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(private val service: AapService) : FlowCollector<CommManager.ConnectionState> {

    override suspend fun emit(state: CommManager.ConnectionState) {
        val connectedStates = state is CommManager.ConnectionState.Connected ||
                state is CommManager.ConnectionState.HandshakeComplete ||
                state is CommManager.ConnectionState.TransportStarted
        if (connectedStates) {
            if (!AapService.selfMode && service.settings.enableAudioSink && !service.settings.musicViaBluetooth) {
                service.j8BluetoothMedia?.update(HostIntegration.wirelessSessionAddress)
            }
        } else if (state is CommManager.ConnectionState.Disconnected) {
            service.j8BluetoothMedia?.update(null)
        }

        when (state) {
            is CommManager.ConnectionState.Connected -> {
                service.onConnected()
                service.launchAapProjectionActivity()
            }
            is CommManager.ConnectionState.HandshakeComplete -> {
                service.launchAapProjectionActivity()
            }
            is CommManager.ConnectionState.TransportStarted -> {
                J8Live.connected = true
                service.hasEverConnected = true
                service.accessoryHandshakeFailures = 0
                // Restricting the intent to this package keeps the night-mode request inside the
                // app.
                val intent = Intent("com.evtavan.openheadunit.aap.action.REQUEST_NIGHT_MODE_UPDATE").apply { `package` = service.packageName }
                service.sendBroadcast(intent)
            }
            is CommManager.ConnectionState.Error -> {
                // Only errors whose message contains this text count as handshake failures; other
                // errors are ignored.
                if (state.message.contains("Handshake failed")) {
                    service.onHandshakeFailed()
                }
            }
            is CommManager.ConnectionState.Disconnected -> {
                // A Disconnected arriving before any TransportStarted is not forwarded, since only
                // that state sets hasEverConnected.
                if (service.hasEverConnected) {
                    service.onDisconnected(state)
                }
            }
            else -> {}
        }
    }
}
