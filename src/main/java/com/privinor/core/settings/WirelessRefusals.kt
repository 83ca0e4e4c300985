package com.privinor.core.settings

import android.content.Context
import com.privinor.core.core.Engine
import java.security.MessageDigest

/** Recorded wireless refusals per engine and SSID, stored as a fingerprint of the password. */
class WirelessRefusals(context: Context) {

    /**
     * Uses the application context so the preferences do not hold on to a shorter-lived context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("carlink_wireless_refusals", Context.MODE_PRIVATE)

    /** True when a refusal was recorded for this SSID with this password. */
    fun isRefused(engine: Engine, ssid: String, password: String): Boolean =
        prefs.getString(key(engine, ssid), null) == fingerprint(password)

    /** Records that [engine]'s phone refused this SSID with this password. */
    fun record(engine: Engine, ssid: String, password: String) {
        prefs.edit().putString(key(engine, ssid), fingerprint(password)).apply()
    }

    /** Android Auto keys by the bare SSID, CarPlay by a prefixed one. */
    private fun key(engine: Engine, ssid: String) =
        if (engine == Engine.ANDROID_AUTO) ssid else "carplay:$ssid"

    /**
     * Stores only a digest, never the password itself. Example: the 32-byte digest becomes 64
     * lowercase hex characters. An empty password also yields a full-length fingerprint.
     */
    companion object {
        /** Hex-encoded SHA-256 of the prefixed password. */
        internal fun fingerprint(password: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest("carlink:$password".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
