package com.evvelin.xcertplay

import android.content.Context

/** The app's own light/dark choice. */
enum class AppAppearance(val key: String) {
    AUTO("auto"), DARK("dark"), LIGHT("light");

    companion object {
        fun fromKey(key: String): AppAppearance = entries.firstOrNull { it.key == key } ?: DARK
    }
}

/** When CarPlay is told to draw dark. */
enum class CarPlayNightMode(val key: String) {
    SYSTEM("system"), DAY("day"), NIGHT("night"), SCHEDULE("schedule");

    companion object {
        fun fromKey(key: String): CarPlayNightMode = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}

/** Night from [startMinute] to [endMinute] (minutes of the day; may wrap past midnight). */
data class CarPlayNightSchedule(val startMinute: Int, val endMinute: Int) {
    init {
        require(startMinute in 0 until 1440 && endMinute in 0 until 1440) { "minutes out of range" }
        require(startMinute != endMinute) { "night would be empty" }
    }
}

/** Which side CarPlay puts its dock on. */
enum class CarPlayDock {
    AUTOMATIC, DRIVER_SIDE, BOTTOM;

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

        fun load(context: Context): CarPlayDock =
            entries.firstOrNull { it.name == prefs(context).getString("dock", null) } ?: AUTOMATIC

        fun save(context: Context, dock: CarPlayDock) = prefs(context).edit().putString("dock", dock.name).apply()
    }
}

/** The charging current offered to a wired iPhone. */
enum class UsbChargingCurrent(val key: String) {
    NORMAL("normal"), REDUCED("reduced"), LOW("low");

    companion object {
        fun fromKey(key: String): UsbChargingCurrent = entries.firstOrNull { it.key == key } ?: NORMAL
    }
}

/** Lets the CarPlay screen turn with the device (handhelds) instead of staying landscape. */
object CarPlayRotation {
    @Volatile var enabled = false
        private set

    /** Read by the CarPlay screen when it opens. */
    fun setEnabled(context: Context, enabled: Boolean) {
        this.enabled = enabled
    }
}
