package com.evtavan.openheadunit.aap

/**
 * Pure helpers for 2.4 GHz Wi-Fi Direct channel math, testable without Android.
 */
object P2pChannelPolicy {

    /** 2.4 GHz channel-14 frequency. */
    const val CHANNEL_14_MHZ: Int = 2484

    /**
     * 2412 is channel 1, 2472 is channel 13 and 2462 is channel 11. Channels 1–13 sit on a 5 MHz
     * grid from channel 1.
     */
    private const val CHANNEL_1_MHZ: Int = 2412
    private const val CHANNEL_13_MHZ: Int = 2472
    private const val MAX_CLIENT_SAFE_2GHZ_MHZ: Int = 2462

    /** True for any 2.4 GHz Wi-Fi Direct frequency from channel 1 up to and including channel 14. */
    fun is24GHz(frequencyMhz: Int): Boolean =
        frequencyMhz in CHANNEL_1_MHZ..CHANNEL_14_MHZ

    /**
     * The 2.4 GHz channel (1–13, or 14) at [frequencyMhz], or 0 if the value isn't a
     * channel center.
     */
    fun channelFor(frequencyMhz: Int): Int = when {
        // Checked first because 2484 lies 12 MHz above channel 13, off the 5 MHz grid that the
        // next branch requires.
        frequencyMhz == CHANNEL_14_MHZ -> 14
        // For example, 2437 gives (25 / 5) + 1 = 6. 2440 leaves remainder 3, so it gives 0.
        frequencyMhz in CHANNEL_1_MHZ..CHANNEL_13_MHZ &&
            (frequencyMhz - CHANNEL_1_MHZ) % 5 == 0 ->
            ((frequencyMhz - CHANNEL_1_MHZ) / 5) + 1
        else -> 0
    }

    /**
     * True when [frequencyMhz] is 2.4 GHz and above [MAX_CLIENT_SAFE_2GHZ_MHZ] (channel 11),
     * i.e. channels 12, 13 and 14.
     */
    fun isClientUnfriendly(frequencyMhz: Int): Boolean =
        is24GHz(frequencyMhz) && frequencyMhz > MAX_CLIENT_SAFE_2GHZ_MHZ

    /** Human-readable channel description, or "unknown channel" for non-channel values. */
    fun describe(frequencyMhz: Int): String {
        // 0 covers off-grid values, including 2.4 GHz ones that is24GHz accepts, such as 2480.
        val ch = channelFor(frequencyMhz)
        return if (ch == 0) "unknown channel" else "channel $ch"
    }
}
