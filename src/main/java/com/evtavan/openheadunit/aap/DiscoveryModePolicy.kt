package com.evtavan.openheadunit.aap

/**
 * Pure decision logic for whether network discovery is used, as a JVM-testable function.
 */
object DiscoveryModePolicy {

    // Strategy values that allow network discovery in mode 2.
    private const val WIRING_STRATEGY_UDP_BROADCAST = 0
    /**
     * Only strategies 0, 3 and 4 qualify. Any other strategy in mode 2, such as 1 or 2, disables
     * discovery.
     */
    private const val WIRING_STRATEGY_USB_THEN_TCP = 3
    private const val WIRING_STRATEGY_WIFI_THEN_USB = 4

    /**
     * Should network discovery be used for this mode and strategy?
     */
    fun usesNetworkDiscovery(mode: Int, strategy: Int): Boolean {
        // Mode 3 is the only mode that always returns false. Unknown modes fall through to true.
        return when (mode) {
            // Never uses network discovery.
            3 -> false
            // Only with the strategies listed above.
            2 -> strategy == WIRING_STRATEGY_UDP_BROADCAST ||
                    strategy == WIRING_STRATEGY_WIFI_THEN_USB ||
                    strategy == WIRING_STRATEGY_USB_THEN_TCP
            // All other modes always use discovery.
            1, 0 -> true
            else -> true
        }
    }
}
