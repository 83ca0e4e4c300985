package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.network.WirelessStartupFailure

/** Where a CarPlay connection attempt stands, as published on [CarPlayStatusBus]. */
sealed class CarPlayStatus {
    data object DiscoveringMfi : CarPlayStatus()
    data object WaitingForMfi : CarPlayStatus()
    data object RequestingMfiPermission : CarPlayStatus()
    data object MfiReady : CarPlayStatus()
    data object StartingHotspot : CarPlayStatus()

    data class HotspotReady(
        val backend: String,
        val address: String,
        val ssid: String? = null,
        val passphrase: String? = null,
    ) : CarPlayStatus()

    data object WaitingForPairedIphone : CarPlayStatus()
    data object DiscoveringIphone : CarPlayStatus()
    data object WaitingForIphone : CarPlayStatus()

    /** No iPhone on USB; [nonHubDeviceListed] tells whether some other (non-hub) device is. */
    data class IphoneNotListed(val nonHubDeviceListed: Boolean) : CarPlayStatus()

    data object RequestingIphonePermission : CarPlayStatus()
    data object AttachingNetwork : CarPlayStatus()
    data object ConnectingBluetooth : CarPlayStatus()
    data object SelectingConfiguration : CarPlayStatus()
    data object WaitingForReenumeration : CarPlayStatus()
    data object OpeningDataPaths : CarPlayStatus()
    data object Pairing : CarPlayStatus()
    data object ConnectingControl : CarPlayStatus()
    data object RunningWireless : CarPlayStatus()
    data object WirelessActive : CarPlayStatus()
    data object WirelessActiveFallback : CarPlayStatus()
    data object RunningControl : CarPlayStatus()
    data object ControlEnded : CarPlayStatus()

    data class Failed(
        val message: String,
        val knownCause: ConnectionFailureCause? = null,
        val startupFailure: WirelessStartupFailure? = null,
        val wifiResetRequired: Boolean = false,
    ) : CarPlayStatus()
}
