package com.privinor.core.settings

/**
 * Wi-Fi facts gathered on-device. [joinedNetworks] counts the known networks; [joinedSsid] is the
 * currently joined one (null if none). [carHotspotOn] is whether the device's own Wi-Fi hotspot is
 * on, or null if unknown.
 *
 * [joinedBssid] / [joinedInterface] / [joinedOpen] describe the joined network.
 *
 * [androidAutoRefusedJoined] / [carPlayRefusedJoined] tell whether that projection app refused the
 * currently joined network.
 *
 * [systemHotspot] holds the system Wi-Fi hotspot credentials (SSID + password), or null if unknown.
 */
data class WifiEnvironment(
    val joinedNetworks: Int,
    val joinedSsid: String?,
    val carHotspotOn: Boolean?,
    val joinedBssid: String? = null,
    val joinedInterface: String? = null,
    val joinedOpen: Boolean? = null,
    val androidAutoRefusedJoined: Boolean = false,
    val carPlayRefusedJoined: Boolean = false,
    val systemHotspot: WifiDetails? = null,
)
