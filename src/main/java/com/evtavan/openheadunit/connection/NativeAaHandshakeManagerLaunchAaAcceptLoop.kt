package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothSocket

/**
 * Runs the handshake for one accepted Android Auto socket, announcing the local radio name.
 */
internal suspend fun NativeAaHandshakeManager.handleAcceptedSocket(socket: BluetoothSocket) {
    // The handshake receives a BluetoothSocketLink wrapping the socket, not the raw socket.
    handleHandshake(BluetoothSocketLink(socket), localRadioName)
}
