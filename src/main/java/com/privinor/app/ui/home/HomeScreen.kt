package com.privinor.app.ui.home

import com.privinor.app.ui.HomeState
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkNoticeKind
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.Transport
import com.privinor.core.detect.BluetoothAvailability
import com.privinor.core.settings.WirelessPath

/**
 * Picks the home screen mode from the link stage first, then from what blocks starting a new
 * connection, and finally from whether a default phone is known.
 */
fun homeMode(
    home: HomeState,
    permissionsNeeded: Boolean,
    cableOnly: Boolean = false,
    bluetoothViaModule: Boolean = false,
): HomeMode = when {
    home.link.stage == LinkStage.CONNECTED -> HomeMode.CONNECTED
    // Must stay above the CONNECTING branch, because phoneSilent only holds while WAITING or
    // CONNECTING, so placed below it this mode could never be chosen.
    phoneSilent(home.link) -> HomeMode.NOT_ANSWERING
    home.link.stage == LinkStage.WAITING || home.link.stage == LinkStage.CONNECTING -> HomeMode.CONNECTING
    home.link.stage == LinkStage.FAILED -> HomeMode.FAILED
    // Blocking reasons are only checked when no link is in progress or failed, so an ongoing
    // attempt hides a permission prompt.
    permissionsNeeded -> HomeMode.PERMISSION
    cableOnly -> HomeMode.CABLE_ONLY
    // Bluetooth being off blocks nothing when Bluetooth goes through the module, so the mode falls
    // through to the ready states.
    home.bluetooth == BluetoothAvailability.OFF && !bluetoothViaModule -> HomeMode.BLUETOOTH_OFF
    home.defaultPhone != null -> HomeMode.READY_PHONE
    else -> HomeMode.READY_EMPTY
}

/**
 * A wireless Android Auto link whose network path runs through the head-unit's own server.
 */
private fun headUnitServer(ui: HomeUi): Boolean =
    ui.home.link.engine == Engine.ANDROID_AUTO &&
        ui.home.link.transport == Transport.WIRELESS &&
        ui.network?.path == WirelessPath.HEADUNIT_SERVER

/**
 * The phone is being searched for and has not answered: either the "phone_not_answering"
 * detail, or the structured not-answering notice. Only while still waiting or connecting,
 * and only in the first steps.
 */
private fun phoneSilent(link: LinkState): Boolean =
    (link.stage == LinkStage.WAITING || link.stage == LinkStage.CONNECTING) &&
        link.step <= 1 &&
        (link.detail == "phone_not_answering" || link.notice?.kind == LinkNoticeKind.NOT_ANSWERING)

/** A ready or simply informative state that nothing is blocked on. */
val HomeMode.isIdle: Boolean
    get() = this == HomeMode.READY_EMPTY || this == HomeMode.READY_PHONE ||
            this == HomeMode.CABLE_ONLY || this == HomeMode.BLUETOOTH_OFF
