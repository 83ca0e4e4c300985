package com.evtavan.openheadunit.aap

/**
 * Decides whether a local OS event that drops the link should actively wind the AA session
 * down or leave it to ride out. Kept platform-free so the mapping is unit-testable.
 */
internal object LinkLossTeardownPolicy {

    /**
     * Whether [trigger] should wind down a live AA session for Wi-Fi [mode] and link [strategy].
     * [transport] and [sessionIsWireless] describe the live session.
     */
    fun shouldTearDown(
        trigger: LinkLossTrigger,
        mode: Int,
        strategy: Int,
        transport: NativeTransport = NativeTransport.WIFI_DIRECT,
        sessionIsWireless: Boolean = true,
    ): Boolean = when (trigger) {
        // Shutdown tears down regardless of mode, strategy, transport or whether the session is
        // wireless.
        LinkLossTrigger.DEVICE_SHUTDOWN -> true
        // Wired sessions never tear down on this trigger. Wi-Fi Direct and own-access-point
        // sessions survive the station link dropping.
        LinkLossTrigger.WIFI_STATION_DISABLING ->
            // Only drop wireless sessions that neither use Wi-Fi Direct nor ride our own
            // access point.
            sessionIsWireless && !WifiModePolicy.usesWifiDirect(mode, strategy, transport) &&
                !ridesOwnAccessPoint(mode, strategy, transport)
    }

    /**
     * True when the live session rides the access point set up on this side, as indicated by
     * [mode] together with [transport] or [strategy].
     */
    private fun ridesOwnAccessPoint(mode: Int, strategy: Int, transport: NativeTransport): Boolean =
        (mode == 3 &&
            transport != NativeTransport.WIFI_DIRECT) ||
        (mode == 2 && strategy == 4)
}
