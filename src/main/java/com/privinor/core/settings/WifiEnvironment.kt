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

/** Structural correctness of a network definition: SSID length in bytes, passphrase length when set. */
internal fun WifiDetails.isValid(): Boolean =
    ssid.toByteArray(Charsets.UTF_8).size in 1..32 &&
        (password.isEmpty() || password.length in 8..63)

/**
 * A detected STA network compared against a saved definition whose SSID only
 * differs from it by case or surrounding whitespace: the returned definition
 * carries the detected name. Exact matches and genuinely different networks
 * pass through untouched.
 **/
internal fun WifiDetails.matchedTo(joinedSsid: String?): WifiDetails =
    if (joinedSsid != null && ssid != joinedSsid &&
        ssid.trim().equals(joinedSsid.trim(), ignoreCase = true)
    ) {
        // Example: a saved " Home " against a joined "home" gives a copy carrying "home".
        copy(ssid = joinedSsid)
    } else {
        // Returns the same instance, not a copy.
        this
    }
