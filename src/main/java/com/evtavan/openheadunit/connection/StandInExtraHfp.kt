/*
 * Serves an HFP socket accepted on a secondary radio locally, asking shouldInitiateSlc with
 * standingInOnExtra whether to start the SLC.
 */
package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothSocket

suspend fun standInExtraHfp(manager: NativeAaHandshakeManager, socket: BluetoothSocket, serviceName: String, radioName: String, standingInOnExtra: Boolean) {
    val label = "radio [$serviceName $radioName]"
    manager.serveHfp(socket, label, "stand-in", manager.shouldInitiateSlc(standingInOnExtra, socket.remoteDevice), true)
}
