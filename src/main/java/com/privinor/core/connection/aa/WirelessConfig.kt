package com.privinor.core.connection.aa

/**
 * One armed hotspot's settings.
 */
data class WirelessConfig(
    val mode: Int,
    val transport: Int,
    val hotspotInterface: String,
    val hotspotSsid: String,
    val hotspotPassword: String,
    val staticBssid: String,
)
