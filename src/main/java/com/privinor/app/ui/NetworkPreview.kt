package com.privinor.app.ui

import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.WirelessPath

/**
 * A preview of the network the active phone would use, shown on the home screen.
 */
data class NetworkPreview(
    /** The path the device would join. */
    val path: WirelessPath,
    /** The phone hotspot's SSID, or null when it is not known. */
    val ssid: String?,
    /** The Wi-Fi currently joined, or null when unknown. */
    val joinedSsid: String? = null,
    /** The saved network used on WIFI. */
    val savedSameWifi: String = "",
    /** The saved network used on HOTSPOT. */
    val savedHotspot: String = "",
    /** The chosen connection method. */
    val method: ConnectionMethod = ConnectionMethod.AUTOMATIC,
)
