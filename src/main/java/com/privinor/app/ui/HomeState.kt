package com.privinor.app.ui

import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.BluetoothAvailability
import com.privinor.core.detect.PairedPhone

/**
 * Everything the home UI needs to render: the link state, the phones, Bluetooth availability,
 * the default phone and when the current connection started.
 */
data class HomeState(
    val link: LinkState,
    val phones: List<PairedPhone>,
    val bluetooth: BluetoothAvailability,
    val defaultPhone: PairedPhone?,
    val connectedSince: Long?,
    /** Kinds of the phones plugged in over USB. */
    val usbKinds: Set<PhoneKind> = emptySet(),
)
