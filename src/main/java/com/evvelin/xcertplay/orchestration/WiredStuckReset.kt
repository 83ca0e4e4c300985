package com.evvelin.xcertplay.orchestration

object WiredStuckReset {
    /** How long the iPhone may sit idle before it is considered stuck. */
    const val STUCK_AFTER_MILLIS = 8_000L

    /** Minimum spacing between successive resets. */
    const val ONCE_PER_MILLIS = 120_000L

    private var lastResetAtNanos: Long? = null

    @Synchronized
    fun shouldReset(
        nowNanos: Long,
        sessionActive: Boolean,
        iphoneOpenedTcp: Boolean,
        newPairing: Boolean,
    ): Boolean {
        val last = lastResetAtNanos
        // These early returns leave the timestamp alone, so they do not use up the spacing window.
        if (sessionActive || iphoneOpenedTcp || newPairing) return false
        // 120,000 ms × 1,000,000 = 1.2e11 ns. Each true result stamps now, so the next true comes
        // 120 s later at the earliest.
        if (last != null && nowNanos - last < ONCE_PER_MILLIS * 1_000_000L) return false
        lastResetAtNanos = nowNanos
        return true
    }

    @Synchronized
    fun sessionReached() { lastResetAtNanos = null }
}
