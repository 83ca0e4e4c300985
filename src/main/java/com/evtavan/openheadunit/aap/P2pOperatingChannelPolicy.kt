package com.evtavan.openheadunit.aap

/**
 * Operating-channel preference for the Wi-Fi P2P interface.
 *
 * A 5 GHz channel is only requested below [FIRST_API_WITH_BAND_REQUEST]; on newer systems
 * the channel stays [CHANNEL_UNRESTRICTED].
 */
object P2pOperatingChannelPolicy {

    /** No operating-channel preference. */
    const val CHANNEL_UNRESTRICTED = 0

    /** Sentinel for a listen channel that is left unchanged. */
    const val LISTEN_CHANNEL_UNCHANGED = 0

    /** First API level with a band request; the channel preference applies only below it. */
    const val FIRST_API_WITH_BAND_REQUEST = 29

    /** Highest 2.4 GHz channel. */
    const val CHANNEL_24_GHZ_TOP = 14

    /** Lower 5 GHz channel. */
    const val CHANNEL_LOWER = 36

    /** Upper 5 GHz channel. */
    const val CHANNEL_UPPER = 149

    /** True below [FIRST_API_WITH_BAND_REQUEST], where the channel preference applies. */
    fun appliesTo(sdkInt: Int): Boolean = sdkInt < FIRST_API_WITH_BAND_REQUEST

    /**
     * The center frequency in MHz of the 802.11 [channel], or 0 when the channel is
     * outside 1..165.
     */
    fun frequencyMhzFor(channel: Int): Int = when (channel) {
        // Channel 14 sits off the 5 MHz grid: the formula would give 2477, so it is matched first.
        // Examples: channel 6 → 2437, 36 → 5180, 149 → 5745.
        14 -> P2pChannelPolicy.CHANNEL_14_MHZ  // 2.4 GHz, channel 14
        in 1..13 -> 2407 + 5 * channel   // 2.4 GHz, channels 1..13 (5 MHz spacing)
        in 15..165 -> 5000 + 5 * channel // 5 GHz (incl. 149)
        else -> 0
    }

    /**
     * The operating channel to request for the P2P group: [CHANNEL_UPPER] or [CHANNEL_LOWER]
     * when 5 GHz is requested and the policy applies, otherwise [CHANNEL_UNRESTRICTED].
     */
    fun operatingChannel(sdkInt: Int, requestFiveGhz: Boolean, useUpperBand: Boolean = false): Int =
        if (appliesTo(sdkInt) && requestFiveGhz) {
            // useUpperBand defaults to false, so callers get channel 36 unless they ask otherwise.
            // sdkInt 28 with 5 GHz requested gives 36 or 149; sdkInt 29 always gives 0.
            if (useUpperBand) CHANNEL_UPPER else CHANNEL_LOWER
        } else CHANNEL_UNRESTRICTED

    /**
     * True if [channel] may be requested: [CHANNEL_UNRESTRICTED] or a concrete 802.11
     * channel (1..165).
     */
    fun isRequestable(channel: Int): Boolean = channel == CHANNEL_UNRESTRICTED || channel in 1..165
}
