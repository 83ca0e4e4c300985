package com.evvelin.xcertplay.orchestration

enum class ManualHotspotSecurity { OPEN, WPA2, WPA3_TRANSITION, WPA3 }

/** Band asked of the car's hotspot; the name is passed to the hotspot helper. */
enum class ManualHotspotBand { AUTO, GHZ_5 }

/** Checks the car hotspot details the user typed. */
object ManualHotspotValidation {
    /** Null when the details are usable, otherwise what is wrong with them. */
    fun error(ssid: String, passphrase: String): String? = when {
        ssid.isBlank() -> "Enter the hotspot name"
        ssid.toByteArray().size > 32 -> "The hotspot name is longer than 32 bytes"
        passphrase.isNotEmpty() && passphrase.length !in 8..63 -> "The password needs 8 to 63 characters"
        else -> null
    }

    /** An empty password means an open network. */
    fun securityFor(passphrase: String): ManualHotspotSecurity =
        if (passphrase.isEmpty()) ManualHotspotSecurity.OPEN else ManualHotspotSecurity.WPA2
}
