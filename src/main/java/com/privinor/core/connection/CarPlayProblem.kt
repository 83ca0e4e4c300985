package com.privinor.core.connection

/**
 * The thing that is stopping CarPlay from starting, as one obstacle.
 */
sealed interface CarPlayProblem {
    /** Required permissions aren't granted; [permissions] lists them. */
    data class PermissionsMissing(val permissions: List<String>) : CarPlayProblem

    /** Wi-Fi is off altogether. */
    data object WifiOff : CarPlayProblem

    /** The details of the shared Wi-Fi network are missing. */
    data object SameWifiDetailsMissing : CarPlayProblem

    /** Not connected to a Wi-Fi network. */
    data object SameWifiNotConnected : CarPlayProblem

    /** Holding more than one Wi-Fi network at once. */
    data object SameWifiMultipleNetworks : CarPlayProblem

    /** Joined to a different network ([joined]) than the saved one ([saved]). */
    data class SameWifiDifferentNetwork(
        val joined: String,
        val saved: String,
    ) : CarPlayProblem

    /** The name of the joined Wi-Fi network can't be read; the flags tell whether
     *  the location permission or location services are needed for it. */
    data class SameWifiNameUnreadable(
        val needsLocationPermission: Boolean,
        val needsLocationOn: Boolean,
    ) : CarPlayProblem

    /** Bluetooth is off. */
    data object BluetoothOff : CarPlayProblem

    /** The iPhone at [address] isn't bonded. */
    data class IphoneNotBonded(
        val address: String,
    ) : CarPlayProblem

    /** No iPhone is selected. */
    data object NoIphoneSelected : CarPlayProblem

    /** The details of the car's hotspot are missing. */
    data object CarHotspotDetailsMissing : CarPlayProblem

    /** The car's hotspot is off. */
    data object CarHotspotOff : CarPlayProblem

    /** VPN consent has to be given first. */
    data object VpnConsentNeeded : CarPlayProblem

    /** Authentication is missing. */
    data object AuthenticationMissing : CarPlayProblem
}
