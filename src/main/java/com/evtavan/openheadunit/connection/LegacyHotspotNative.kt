package com.evtavan.openheadunit.connection

/** Bridge to the native `local_hotspot_radio` library. */
internal object LegacyHotspotNative {
    /**
     * Loads the library on first use of this object. If the load fails, that first use throws.
     */
    init {
        System.loadLibrary("local_hotspot_radio")
    }

    external fun query(interfaceName: String): IntArray
}
