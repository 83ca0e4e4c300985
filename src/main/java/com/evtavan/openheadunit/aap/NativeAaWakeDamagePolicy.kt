package com.evtavan.openheadunit.aap

/**
 * Decider for the memory of whether waking the native AA engine is safe on this head unit.
 *
 * A DESTRUCTIVE verdict blocks escalation until [REPROBE_AFTER_ARMINGS] armings without a session
 * have accrued, after which a reprobe is allowed. An UNKNOWN verdict leaves the escalation path
 * open. Pure and Android-free so it is unit-testable.
 */
object NativeAaWakeDamagePolicy {

    /**
     * With DESTRUCTIVE, 4 armings without a session block escalation. At 5, escalation is allowed
     * again and the arming counts as a probe.
     */
    enum class Verdict { UNKNOWN, SAFE, DESTRUCTIVE;

        /**
         * The mapping is by position, so reordering entries changes the meaning of stored
         * verdicts.
         */
        companion object {
            /** Maps a stored ordinal; an out-of-range value resolves to UNKNOWN. */
            fun of(stored: Int): Verdict = entries.getOrNull(stored) ?: UNKNOWN
        }
    }

    /** Window in which the wake probe's outcome is observed. */
    const val PROBE_WINDOW_MS = 30_000L

    /**
     * After this many armings without a session, a DESTRUCTIVE verdict stops blocking escalation
     * and the wake is re-probed.
     */
    const val REPROBE_AFTER_ARMINGS = 5

    /**
     * Whether a DESTRUCTIVE verdict is due for a reprobe, i.e. [REPROBE_AFTER_ARMINGS] armings
     * without a session have accrued.
     */
    fun shouldReprobe(verdict: Verdict, armingsWithoutSession: Int): Boolean =
        verdict == Verdict.DESTRUCTIVE && armingsWithoutSession >= REPROBE_AFTER_ARMINGS

    /**
     * The native wake is usable as an escalation fallback: SAFE and UNKNOWN always;
     * DESTRUCTIVE only once a reprobe is due.
     */
    fun allowsEscalation(verdict: Verdict, armingsWithoutSession: Int): Boolean =
        verdict != Verdict.DESTRUCTIVE || shouldReprobe(verdict, armingsWithoutSession)

    /**
     * This arming is a probe: an UNKNOWN verdict always probes, and a DESTRUCTIVE one re-probes
     * once a reprobe is due.
     */
    fun isProbe(verdict: Verdict, armingsWithoutSession: Int): Boolean =
        verdict == Verdict.UNKNOWN || shouldReprobe(verdict, armingsWithoutSession)

    /**
     * A failed arming's verdict. A wake that started an AA session ([wakeStartedAaSession]) is
     * SAFE regardless of [linkReturned]; otherwise the returned link decides, and an unknown
     * link state gives UNKNOWN.
     */
    fun verdictFrom(linkReturned: Boolean?, wakeStartedAaSession: Boolean): Verdict = when {
        // This check must come first: a wake that started a session is SAFE even when linkReturned
        // is false.
        wakeStartedAaSession -> Verdict.SAFE
        linkReturned == true -> Verdict.SAFE
        // A null link state falls through to UNKNOWN, which recordable rejects, so the stored
        // verdict is left unchanged.
        linkReturned == false -> Verdict.DESTRUCTIVE
        else -> Verdict.UNKNOWN
    }

    /**
     * Whether [verdict] should be written back to the store. UNKNOWN is never recorded, so
     * probing stays open.
     */
    fun recordable(verdict: Verdict): Boolean = verdict != Verdict.UNKNOWN
}
