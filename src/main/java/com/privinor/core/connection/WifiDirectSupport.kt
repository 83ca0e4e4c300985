package com.privinor.core.connection

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.privinor.core.diagnostics.EventLog

/**
 * Remembers whether this screen has Wi-Fi Direct.
 *
 * The system feature flag is consulted, and a failure reported as
 * [UNSUPPORTED_TEXT] marks the screen as unsupported until a connection works.
 */
object WifiDirectSupport {
    /** What Android reports when a screen has no Wi-Fi Direct support. */
    const val UNSUPPORTED_TEXT = "Wi-Fi P2P is unsupported"
    private const val KEY = "wifi_direct_unsupported"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("carlink_wifi_direct", Context.MODE_PRIVATE)

    /** Whether spending an attempt on Wi-Fi Direct is worthwhile on this screen. */
    fun supported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) &&
            !flag(context)

    private fun flag(context: Context): Boolean = prefs(context).getBoolean(KEY, false)

    /** Records the failure when it is Android saying Wi-Fi Direct is missing. */
    fun noteFailure(
        context: Context,
        detail: String?,
    ): Boolean {
        // Matched case-insensitively anywhere in the text; a null or any other failure leaves the
        // flag alone and returns false.
        if (detail == null || !detail.contains(UNSUPPORTED_TEXT, ignoreCase = true)) return false
        // Only the first such failure writes and logs, so repeated failures log once.
        if (!flag(context)) {
            prefs(context).edit().putBoolean(KEY, true).apply()
            EventLog.add("CarLink", "this screen has no Wi-Fi Direct; Automatic skips it from now on")
        }
        return true
    }

    /** A connection worked, so the screen does have Wi-Fi Direct after all. */
    fun connected(context: Context) {
        // Once cleared, supported() depends on the system feature flag alone again.
        prefs(context).edit().remove(KEY).apply()
    }
}
