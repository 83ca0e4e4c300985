package com.evtavan.openheadunit.aap

/**
 * Pure decision logic for which frequency a NATIVE_WIFI group owner should open. Kept free of
 * Android dependencies so it can be unit-tested.
 */
object NativeGroupFrequencyPolicy {

    /** Native AA 5 GHz operating frequencies (IEEE 802.11 channels 36–48 and 149–165). */
    private val NATIVE_AA_5GHZ_FREQUENCIES = setOf(5180, 5200, 5220, 5240, 5745, 5765, 5785, 5805, 5825)

    /**
     * Return the frequency to request on the next `createGroup` attempt, or `0` for
     * "no preferred frequency" (system picks).
     *
     * Reuses the station frequency only if it is one of the native AA 5 GHz frequencies;
     * any other frequency yields `0`.
     *
     * - `associated=false` → `0`.
     * - `force24=true` → `0`.
     * - `retryCount!=0` → `0`.
     * - `recreateCount!=0` → `0`.
     */
    fun preferredFrequency(
        stationFrequency: Int,
        associated: Boolean,
        force24: Boolean,
        retryCount: Int,
        recreateCount: Int,
    ): Int {
        // A station that is not associated has no frequency worth reusing, so the system picks.
        if (!associated) return 0
        if (force24) return 0
        // Only the first attempt asks for the station frequency. Any retry or recreate returns 0
        // and leaves the choice to the system.
        if (retryCount != 0) return 0
        if (recreateCount != 0) return 0
        // For example, 5180 is returned as is. A 2.4 GHz value such as 2437, or a 5 GHz channel
        // outside the set, yields 0.
        return if (stationFrequency in NATIVE_AA_5GHZ_FREQUENCIES) stationFrequency else 0
    }
}
