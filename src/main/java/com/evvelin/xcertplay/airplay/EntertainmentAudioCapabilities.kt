package com.evvelin.xcertplay.airplay

/**
 * Sample rates supported for entertainment audio.
 */
object EntertainmentAudioCapabilities {
    val supportedSampleRates: List<Int> = listOf(44_100, 48_000)

    /**
     * The sample rates to offer for [nativeRate]: only that rate when it is a
     * supported one; for an unknown (null) or unsupported rate, every
     * supported rate.
     */
    fun sampleRatesForNativeOutput(nativeRate: Int?): List<Int> =
        if (nativeRate != null && nativeRate in supportedSampleRates) {
            listOf(nativeRate)
        } else {
            // Returns the shared list itself, so both rates come in ascending order.
            supportedSampleRates
        }
}
