package com.privinor.app.diagnostics

import com.privinor.core.detect.BluetoothAvailability
import com.privinor.core.detect.PairedPhone

/** State the diagnostic checks are evaluated against. */
data class CheckInputs(
    val bluetooth: BluetoothAvailability,
    val phones: List<PairedPhone>,
    val autoConnectPaused: Boolean,
    val autoConnectEnabled: Boolean,
    val wirelessOnExternalBluetooth: Boolean = false,
)
