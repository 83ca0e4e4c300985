package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.utils.Settings

/**
 * Folds the connection scope into wireless state. WiFi mode is only meaningful
 * when WIFI is allowed; otherwise it's normalized to [NO_WIRELESS_MODE].
 */
object WirelessScopePolicy {

    const val NO_WIRELESS_MODE = 0

    /**
     * An empty set counts as allowing wireless, just as an explicit WIFI entry does.
     */
    fun allowsWireless(connectionModes: Set<Settings.ConnectionMode>): Boolean =
        connectionModes.isEmpty() || Settings.ConnectionMode.WIFI in connectionModes

    /** The wireless mode authorized by connection scope. */
    fun effectiveMode(storedMode: Int, connectionModes: Set<Settings.ConnectionMode>): Int =
        if (allowsWireless(connectionModes)) storedMode else NO_WIRELESS_MODE
}
