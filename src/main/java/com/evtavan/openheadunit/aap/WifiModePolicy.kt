package com.evtavan.openheadunit.aap

/** Android-free strategy predicates for wireless transport and channel setup. */
object WifiModePolicy {

    /**
     * Whether this connection uses the Wi-Fi Direct transport. Folds the native
     * strategy into the mode (strategy is only meaningful for mode 2, so it's
     * ignored otherwise), so callers just branch on this one predicate.
     */
    fun usesWifiDirect(mode: Int, strategy: Int, transport: NativeTransport = NativeTransport.WIFI_DIRECT): Boolean =
        (mode == 3 && transport == NativeTransport.WIFI_DIRECT) ||
            (mode == 2 && strategy == 1)
}
