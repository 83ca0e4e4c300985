package com.evtavan.openheadunit.aap

/**
 * Pure decision logic for escalating a wedged decoder past a one-shot keyframe nudge by cycling
 * the video focus. Kept Android-free and stateless so the timing/safety guards are
 * JVM-unit-testable. The guards below bias toward NOT cycling.
 */
internal object KeyframeCycleEscalationPolicy {

    /**
     * How long the decoder must be continuously un-repaired before we escalate to a cycle.
     * Prevents reacting to a brief decode hiccup.
     */
    const val ESCALATE_AFTER_UNREPAIRED_MS = 2_000L

    /** Hard cap on cycles per decoder session. */
    const val MAX_CYCLES_PER_SESSION = 3

    /** Minimum spacing between consecutive cycles within a session. */
    const val CYCLE_COOLDOWN_MS = 60_000L

    /** How long wire corruption must be absent before the wire counts as quiet. */
    const val CORRUPTION_QUIET_MS = 15_000L

    /** Total cycle deferral budget for one continuously-unrepaired decoder interval. */
    const val DEFER_FOR_QUIET_LIMIT_MS = 60_000L

    /** Minimum observed natural keyframe cadence. */
    const val NATURAL_CADENCE_MIN_OBSERVED_MS = 7_467L

    enum class Action { NUDGE, CYCLE_FOCUS, WAIT_FOR_QUIET }

    /**
     * Guards run in order and each early return means NUDGE, so a cycle needs every guard to pass.
     * A timestamp of 0 means "never happened".
     */
    fun decide(
        nowMs: Long,
        unrepairedSinceMs: Long,
        cyclesUsedThisSession: Int,
        lastCycleMs: Long,
        lastWireCorruptionMs: Long,
    ): Action {
        if (unrepairedSinceMs == 0L) return Action.NUDGE      // healthy / decoder idle
        if (nowMs - unrepairedSinceMs < ESCALATE_AFTER_UNREPAIRED_MS) return Action.NUDGE
        if (cyclesUsedThisSession >= MAX_CYCLES_PER_SESSION) return Action.NUDGE
        if (lastCycleMs != 0L && nowMs - lastCycleMs < CYCLE_COOLDOWN_MS) return Action.NUDGE
        // A zero corruption time counts as quiet.
        val corruptionQuiet = lastWireCorruptionMs == 0L ||
            nowMs - lastWireCorruptionMs >= CORRUPTION_QUIET_MS
        return if (corruptionQuiet) {
            Action.CYCLE_FOCUS
        } else {
            // With two of three cycles used, recent corruption always defers and no deferral
            // budget applies, so the last cycle only fires on a quiet wire.
            if (cyclesUsedThisSession == MAX_CYCLES_PER_SESSION - 1) {
                Action.WAIT_FOR_QUIET                       // reserve the final cycle
            } else {
                // Corruption counts only if it arrived at least 2,000 ms after the decoder went
                // unrepaired. For example, unrepaired at 10,000 and corruption at 12,500 gives a
                // 2,500 ms gap, so the cycle may wait until 70,000.
                val corruptionAfterUnrepair =
                    lastWireCorruptionMs - unrepairedSinceMs >= ESCALATE_AFTER_UNREPAIRED_MS
                if (corruptionAfterUnrepair &&
                    nowMs - unrepairedSinceMs < DEFER_FOR_QUIET_LIMIT_MS
                ) {
                    Action.WAIT_FOR_QUIET
                } else {
                    Action.CYCLE_FOCUS
                }
            }
        }
    }
}
