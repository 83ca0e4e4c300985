package com.privinor.core.core

/** Recovery action suggested for a link that won't connect. */
enum class LinkRecovery{
    /**
     * New values also need handling in any exhaustive when over this enum.
     */
    WAKE_PHONE, RESTART_USB, RETRY, FRESH_WIFI_DIRECT,
    TRY_WIFI_DIRECT, TRY_CAR_HOTSPOT, TRY_SAME_WIFI, TRY_OTHER_PATH, REPLUG
}
