package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import java.net.Inet4Address
import java.net.InetAddress

/** The kind of network the car offers the phone; [label] is what status lines show. */
enum class WirelessHotspotBackend(val label: String) {
    MANUAL_HOTSPOT("car hotspot"),
    LOCAL_ONLY_HOTSPOT("local-only hotspot"),
    WIFI_P2P("Wi-Fi Direct"),
    EXISTING_WIFI("existing Wi-Fi"),
}

/** The network the phone is told to join, and the car's addresses on it. */
class WirelessHotspotInfo(
    val ssid: String,
    val passphrase: String,
    val security: ManualHotspotSecurity,
    val channel: Int?,
    val frequencyMHz: Int?,
    val bssid: String?,
    val interfaceName: String?,
    val hostAddress: InetAddress?,
    val bandLabel: String?,
    val backend: WirelessHotspotBackend,
    val hostAddresses: List<InetAddress>,
    val accessPointBssid: String?,
    val identityDetail: String?,
)

/** Picks the car address the phone is given: IPv4 first, then a global IPv6, then any. */
object HotspotAddressPolicy {
    fun select(addresses: List<InetAddress>): InetAddress? =
        addresses.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?: addresses.firstOrNull { !it.isLinkLocalAddress && !it.isLoopbackAddress }
            ?: addresses.firstOrNull()
}
