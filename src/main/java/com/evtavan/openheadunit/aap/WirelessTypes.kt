package com.evtavan.openheadunit.aap

/** How native wireless AA reaches the phone's Wi-Fi: own Wi-Fi Direct group, local-only hotspot, or the system hotspot. */
enum class NativeTransport { WIFI_DIRECT, LOCAL_HOTSPOT, HOTSPOT }

/** State of the unit's SoftAP when credentials are about to be handed out. */
enum class SoftApState { ENABLED, NOT_ENABLED, UNKNOWN }

/** What to do when no usable BSSID is known for the access point. */
enum class UnusableBssidAction { ABORT, SEND_WITH_EMPTY_BSSID }

object SoftApBssidPolicy {
    private val MAC = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

    /** A well-formed MAC that is neither all zeros nor broadcast. */
    fun isUsable(bssid: String?): Boolean =
        bssid != null && MAC.matches(bssid) && bssid != "00:00:00:00:00:00" && !bssid.equals("ff:ff:ff:ff:ff:ff", true)
}
