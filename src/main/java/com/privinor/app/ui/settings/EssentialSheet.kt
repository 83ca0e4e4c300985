/*
 * Defines an internal enum naming the essential-settings sheet kinds. It carries no data or
 * behavior beyond its constant names and their declared order.
 */
package com.privinor.app.ui.settings

internal enum class EssentialSheet {
    CONNECTION_METHOD,
    CAR_HOTSPOT,
    SAME_WIFI,
    PICTURE,
    INTERFACE_SIZE,
    DAY_NIGHT,
    NIGHT_START,
    NIGHT_END,
    DRIVING_SIDE,
    SOUND,
    AUDIO_DELAY,
    APPEARANCE,
    LAYOUT,
    CARLINK_SIZE,
    RENDERING,
    CAR_BRAND,
    WHEEL_KEYS,
    MEDIA_LEVEL,
    NAVIGATION_LEVEL,
    CALL_LEVEL,
    CALL_STREAM,
    MIC_GAIN,
    POWER,
}
