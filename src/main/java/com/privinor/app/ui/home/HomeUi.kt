package com.privinor.app.ui.home

import com.privinor.app.diagnostics.GitHubIssueReport
import com.privinor.app.ui.ConnectionPrefs
import com.privinor.app.ui.HomeState
import com.privinor.app.ui.NetworkPreview
import com.privinor.core.connection.DeviceEnvironment
import com.privinor.core.core.Engine
import com.privinor.core.detect.StereoBluetooth
import com.privinor.core.settings.ConnectionMethod

/**
 * The home screen's whole picture: the saved home/connection state plus the device-specific
 * reads ([usual], [network], [stereo]).
 *
 * @property permissionsNeeded whether runtime permissions still need granting.
 * @property report a pending issue report, or null.
 * @property stereo the detected stereo Bluetooth module, or null.
 */
data class HomeUi(
    val home: HomeState,
    val connection: ConnectionPrefs,
    val network: NetworkPreview?,
    val permissionsNeeded: Boolean,
    /** Learned usual phone, or null. */
    val usual: PhoneUsual? = null,
    val stereo: StereoBluetooth? = null,
    val report: GitHubIssueReport.Report? = null,
    /** This phone's current address, or null. */
    val currentPhoneAddress: String? = null,
) {
    /**
     * True when every candidate engine (the default phone's engine, else all engines) is wirelessly
     * blocked with the fitted BT module, except Android Auto on a head-unit-server network. False when
     * [stereo] is null.
     */
    val cableOnly: Boolean
        get() = stereo?.let { module ->
            val engines = home.defaultPhone?.kind?.engine?.let { listOf(it) } ?: Engine.entries
            // A single unblocked engine makes the whole value false. With no default phone, every
            // engine must be blocked. A null network does not exempt Android Auto, because null is
            // not HEADUNIT_SERVER. So Android Auto only counts as not blocked when a
            // head-unit-server preview is actually present.
            engines.all { engine ->
                DeviceEnvironment.wirelessBlocked(module, connection.wirelessOnExternalBluetooth, engine) &&
                    (engine != Engine.ANDROID_AUTO || network?.method != ConnectionMethod.HEADUNIT_SERVER)
            }
        } ?: false

    /**
     * True when the fitted BT module offers a route for wireless pairing. False when [stereo] is null.
     */
    val bluetoothViaModule: Boolean
        get() = stereo?.let { DeviceEnvironment.moduleRoute(it, connection.wirelessOnExternalBluetooth) != null } ?: false
}
