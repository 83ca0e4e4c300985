package com.evtavan.openheadunit.aap

/**
 * Pure recognition of a boot loop — the decision core, testable without an Android runtime.
 */
object BootLoopPolicy {

    /** Number of consecutive abnormal boots at which wireless is paused. */
    const val STRIKES_BEFORE_PAUSE = 3

    /**
     * A run at least this long clears the strike streak.
     */
    const val HEALTHY_RUN_MS = 30_000L

    /**
     * Strikes after one more abnormal boot.
     *
     * A negative count starts the streak at 1; every later launch extends it by one.
     */
    fun nextStrikes(current: Int): Int =
        if (current < 0) 1 else current + 1

    /** Whether wireless should be paused at this strike count. */
    fun shouldPauseWireless(strikes: Int): Boolean =
        strikes >= STRIKES_BEFORE_PAUSE

    /** True when the run lasted long enough to clear the streak. */
    fun clearsStrikes(runMs: Long): Boolean =
        runMs >= HEALTHY_RUN_MS
}
