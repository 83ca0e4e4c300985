package com.evvelin.xcertplay.orchestration

/**
 * Machine-readable root cause for a failed wireless connection attempt.
 */
enum class ConnectionFailureCause {
    /**
     * Renaming or reordering constants changes their name() and ordinal(), which any stored form
     * of a cause depends on.
     */
    CHOSEN_IPHONE_NOT_PAIRED,
    NO_PAIRED_IPHONE,
    IPHONE_NOT_CHOSEN,
    WIFI_DIRECT_CHANNEL_UNAVAILABLE,
    CAR_HOTSPOT_OFF,
    CAR_HOTSPOT_DETAILS_DIFFER,
    HOTSPOT_INTERFACE_NOT_FOUND,
    CAR_HOTSPOT_START_TIMED_OUT,
    CAR_HOTSPOT_START_FAILED,
    EXISTING_WIFI_NEEDS_PASSWORD,
    WIFI_DIRECT_UNSUPPORTED
}
