package com.evtavan.openheadunit.decoder

/**
 * Backpressure heuristic for the video feed loop.
 *
 * A window counts as backpressure when the feed loop both waited on a full
 * decoder input buffer and dropped input packets. Reporting happens once,
 * after enough such windows have been seen.
 */
object VideoBackpressurePolicy {
    /**
     * Percentage of the window that must be spent waiting on a full input
     * buffer before the window counts as backpressure.
     */
    const val WAIT_PERCENT = 10

    /** Backpressure windows required before we report. */
    const val WINDOWS_BEFORE_REPORT = 2

    /**
     * True when this window spent a meaningful slice of its body stuck on
     * a full input buffer AND frames were dropped. Pure-drop and pure-wait
     * windows are not backpressure.
     */
    fun isBackpressureWindow(
        windowMs: Long,
        inputWaitMs: Long,
        dropped: Long,
    ): Boolean {
        // Zero or negative values in any argument never count, which also keeps the ratio below
        // well defined.
        if (dropped <= 0L || windowMs <= 0L || inputWaitMs <= 0L) return false
        // Cross-multiplied to avoid integer division. Example: a 1000 ms window with 100 ms
        // waiting gives 10000 >= 10000, so it counts; 99 ms does not.
        return inputWaitMs * 100L >= windowMs * WAIT_PERCENT
    }

    /** True once the persistence threshold is reached, unless already reported. */
    fun shouldReport(
        backpressureWindows: Int,
        alreadyReported: Boolean,
    ): Boolean = !alreadyReported && backpressureWindows >= WINDOWS_BEFORE_REPORT
}
