package com.privinor.core.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

/**
 * App-owned settings, stored with ordinary SharedPreferences.
 *
 * Android Auto's own options are not in this class; they are read and written
 * through [EngineAccess].
 */
class CarLinkPreferences(context: Context) {

    private val app = context.applicationContext
    /**
     * The application context is used, so this object never holds on to an activity.
     */
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * USB, Bluetooth auto-connect and start on boot all default to on when never written.
     */
    var autoConnectUsb: Boolean
        get() = prefs.getBoolean(KEY_AUTO_USB, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_USB, value).apply()

    /** The phone to prefer, or null to take whichever connects first. */
    var preferredPhone: String?
        get() = prefs.getString("preferred_phone", null)
        set(value) = prefs.edit().putString("preferred_phone", value).apply()

    var autoConnectBluetooth: Boolean
        get() = prefs.getBoolean(KEY_AUTO_BLUETOOTH, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_BLUETOOTH, value).apply()

    var startOnBoot: Boolean
        get() = prefs.getBoolean(KEY_START_ON_BOOT, true)
        set(value) = prefs.edit().putBoolean(KEY_START_ON_BOOT, value).apply()

    /** Whether to make use of su on the device. Off unless the user turns it on. */
    var rootMode: Boolean
        get() = prefs.getBoolean(KEY_ROOT_MODE, false)
        set(value) = prefs.edit().putBoolean(KEY_ROOT_MODE, value).apply()

    /** Whether to join the car's Wi-Fi hotspot automatically. Off by default. */
    var autoCarHotspot: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CAR_HOTSPOT, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_CAR_HOTSPOT, value).apply()

    /** Whether to show Android Auto on the phone's own screen. Off by default. */
    var androidAutoOnScreen: Boolean
        get() = prefs.getBoolean(KEY_AA_ON_SCREEN, false)
        set(value) = prefs.edit().putBoolean(KEY_AA_ON_SCREEN, value).apply()

    /** Whether to use the Android Bluetooth stack. Off by default. */
    var useAndroidBluetooth: Boolean
        get() = prefs.getBoolean(KEY_USE_ANDROID_BT, false)
        set(value) = prefs.edit().putBoolean(KEY_USE_ANDROID_BT, value).apply()

    /**
     * Whether the wireless attempt goes on while an external Bluetooth adapter
     * is attached. On by default.
     */
    var wirelessOnExternalBluetooth: Boolean
        get() = prefs.getBoolean(KEY_WIRELESS_EXTERNAL_BT, true)
        set(value) = prefs.edit().putBoolean(KEY_WIRELESS_EXTERNAL_BT, value).apply()

    /**
     * Whether automatic connection has been paused.
     *
     * Expires after [PAUSE_MILLIS]. Writing it also records the time and the
     * boot it was written in.
     */
    var autoConnectPaused: Boolean
        get() =
            prefs.getBoolean(KEY_PAUSED, false) && System.currentTimeMillis() -
                prefs.getLong(KEY_PAUSED_AT, 0L) in 0 until PAUSE_MILLIS
        set(value) = prefs.edit()
            .putBoolean(KEY_PAUSED, value)
            .putLong(KEY_PAUSED_AT, System.currentTimeMillis())
            .putInt(KEY_PAUSED_BOOT, bootCount())
            .apply()

    /**
     * Ends a pause that was taken in an earlier boot, and reports whether it did.
     *
     * The boot count decides when both it and the stored one are known;
     * otherwise a pause taken before the current boot started counts as
     * coming from an earlier boot.
     */
    internal fun clearPauseFromPreviousBoot(): Boolean {
        // The getter already reads false once PAUSE_MILLIS has passed, or when the stored time is
        // ahead of the clock. Such a pause returns false here and its keys stay stored.
        if (!autoConnectPaused) return false
        // The value is -1 when no boot was stored, or when the count was unknown at write time.
        val pausedIn = prefs.getInt(KEY_PAUSED_BOOT, -1)
        val currentBoot = bootCount()
        // Boot start is now minus elapsedRealtime. For example, with now at 1,000,000 and 300,000
        // ms since boot, the boot started at 700,000, so a pause stored at 650,000 is from an
        // earlier boot.
        val rebooted = when {
            // Without boot counts, compare the pause time with the time the current boot started.
            pausedIn < 0 || currentBoot < 0 ->
                prefs.getLong(KEY_PAUSED_AT, 0L) < System.currentTimeMillis() - SystemClock.elapsedRealtime()
            else -> pausedIn != currentBoot
        }
        // Writing false also stamps the current time and boot count.
        if (rebooted) autoConnectPaused = false
        return rebooted
    }

    // Any failure to read the boot count reads as unknown (-1).
    private fun bootCount(): Int =
        runCatching {
            // Where BOOT_COUNT is not set, the default -1 is returned and means unknown.
            Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
        }.getOrDefault(-1)

    companion object {
        private const val PREFS = "carlink"
        // These key names are what is stored on the device; renaming one makes its setting read as
        // the default.
        private const val KEY_AUTO_USB = "auto_connect_usb"
        private const val KEY_AUTO_BLUETOOTH = "auto_connect_bluetooth"
        private const val KEY_START_ON_BOOT = "start_on_boot"
        private const val KEY_ROOT_MODE = "root_mode"
        private const val KEY_AUTO_CAR_HOTSPOT = "auto_car_hotspot"
        private const val KEY_AA_ON_SCREEN = "android_auto_on_screen"
        private const val KEY_USE_ANDROID_BT = "use_android_bluetooth"
        private const val KEY_WIRELESS_EXTERNAL_BT = "wireless_on_external_bluetooth"
        private const val KEY_PAUSED = "auto_connect_paused"
        private const val KEY_PAUSED_AT = "auto_connect_paused_at"
        private const val KEY_PAUSED_BOOT = "auto_connect_paused_boot"

        /** How long a pause lasts. */
        const val PAUSE_MILLIS: Long = 10 * 60 * 1000
    }
}
