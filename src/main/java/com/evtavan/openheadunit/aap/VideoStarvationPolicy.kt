package com.evtavan.openheadunit.aap

/** Android-free accounting of consecutive sessions that reached the handshake
 *  but rendered no video frame. */
object VideoStarvationPolicy {
    /** Number of consecutive starved sessions at which the user is advised. */
    const val ADVISE_AFTER_STARVED_SESSIONS = 3

    /**
     * Uses equality so the advice fires once per streak, when it reaches exactly 3, and not again
     * at 4 or more.
     */
    fun shouldAdvise(consecutiveStarvedSessions: Int): Boolean =
        consecutiveStarvedSessions == ADVISE_AFTER_STARVED_SESSIONS

    fun nextStreak(current: Int, reachedHandshake: Boolean, renderedAnyFrame: Boolean): Int =
        when {
            // Sessions that never reached the handshake leave the streak unchanged.
            !reachedHandshake -> current
            renderedAnyFrame -> 0
            else -> current + 1
        }
}
