package com.evtavan.openheadunit.aap

/**
 * Both `when` blocks over this enum are exhaustive, so a new entry must be mapped in
 * shouldTearDown.
 */
internal enum class LinkLossTrigger {
    /** The device is shutting down. */
    DEVICE_SHUTDOWN,

    /** Wi-Fi station link dropping while the session is serving. Only tears down for sessions
     *  that qualify (see [LinkLossTeardownPolicy.shouldTearDown]). */
    WIFI_STATION_DISABLING,
}
