package com.evtavan.openheadunit.connection.blink

/**
 * Wait times before the next probe after consecutive refusals on one adapter.
 */
object BlinkRefusalBackoff {
    /** Wait after the first refusal. */
    const val FIRST_MS = 5_000L
    /** Wait after the second refusal. */
    const val SECOND_MS = 30_000L
    /** Wait after any further refusal. */
    const val CAP_MS = 60_000L

    /**
     * A count of 0 or less gives 5 s, 1 gives 30 s, 2 or more 60 s.
     */
    fun delayMs(consecutive: Int): Long = when {
        consecutive <= 0 -> FIRST_MS
        consecutive == 1 -> SECOND_MS
        else -> CAP_MS
    }
}
