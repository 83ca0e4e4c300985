package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothSocket

/**
 * HFP stand-in on the primary radio: services the accepted HFP connection locally, deciding
 * per device whether to initiate the SLC.
 */
suspend fun standInHfp(manager: NativeAaHandshakeManager, socket: BluetoothSocket) {
    val label = "radio [${manager.localRadioName}]"
    val device = socket.remoteDevice
    // The SLC decision uses manager.standingInForHfp and the remote device. Extra radios pass
    // their own flag instead.
    manager.serveHfp(socket, label, "stand-in", manager.shouldInitiateSlc(manager.standingInForHfp, device), true)
}
