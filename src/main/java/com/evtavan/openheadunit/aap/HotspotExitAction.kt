package com.evtavan.openheadunit.aap

/**
 * What to do with the Wi-Fi hotspot on exit.
 */
internal enum class HotspotExitAction {
    /** Nothing to do. */
    NONE,

    /** Disable the hotspot. */
    DISABLE,

    /** Warn that the hotspot is left up. */
    WARN_LEFT_UP
}
