package com.evtavan.openheadunit.aap

/**
 * Pure decision logic for escalated hands-free wake.
 *
 * Escalation is only considered after a stand-down on a connected target,
 * never during a call or a running session, at most [MAX_ESCALATED_WAKES]
 * times, and no more often than [ESCALATION_COOLDOWN_MS].
 *
 * I/O-free and Android-free so it is unit-testable in isolation.
 */
object HandsFreeWakeEscalationPolicy {

    private const val AUDIO_MODE_NORMAL = 0

    /** Time since the stand-down before escalating without a user request. */
    const val ESCALATE_AFTER_MS = 90_000L

    /** Shorter wait used when the user explicitly asked for the wake. */
    const val ESCALATE_AFTER_CONNECT_MS = 15_000L

    /** Minimum time between two escalations. */
    const val ESCALATION_COOLDOWN_MS = 60_000L

    /** Maximum number of escalated wakes. */
    const val MAX_ESCALATED_WAKES = 2

    /** Pokes after an escalation before the escalation counts as spent. */
    const val POKES_AFTER_ESCALATION = 4

    /**
     * Whether the cancelled wake should be escalated. Requires the target to be
     * on the auto-start list unless the user asked for the wake.
     */
    fun shouldEscalate(
        unitAllowsWake: Boolean,
        reason: BluetoothWakePolicy.WakeReason,
        onAutoStartList: Boolean,
        callActive: Boolean,
        sessionInProgress: Boolean,
        standDownSinceMs: Long,
        lastEscalationMs: Long,
        escalationsUsed: Int,
        now: Long,
        userAsked: Boolean = false
    ): Boolean {
        if (!unitAllowsWake) return false
        if (reason != BluetoothWakePolicy.WakeReason.TARGET_CONNECTED) return false
        if (!onAutoStartList && !userAsked) return false
        if (callActive) return false
        if (sessionInProgress) return false
        // Once two escalations are used, no timing can allow another.
        if (escalationsUsed >= MAX_ESCALATED_WAKES) return false
        // An explicit user request shortens the wait after the stand-down.
        val grace = if (userAsked) {
            ESCALATE_AFTER_CONNECT_MS
        } else {
            ESCALATE_AFTER_MS
        }
        // A stand-down time of zero or less means none was recorded, so this never escalates.
        // Example: the user asked, the stand-down was at 10_000 and now is 25_000. That is 15_000
        // elapsed, which meets the grace.
        val withinGrace = standDownSinceMs > 0L && now - standDownSinceMs >= grace
        // A last-escalation time of zero or less means there was no earlier escalation, so the
        // cooldown does not apply.
        val outsideCooldown = lastEscalationMs <= 0L ||
            now - lastEscalationMs >= ESCALATION_COOLDOWN_MS
        return withinGrace && outsideCooldown
    }

    /** Whether the machine's last-connected MAC is a persisted auto-start entry. */
    fun isListed(targetMac: String?, autoStartMacs: Collection<String>): Boolean {
        // A null or blank MAC becomes empty and never matches. Comparison ignores surrounding
        // spaces and letter case.
        val mac = targetMac?.trim().orEmpty()
        if (mac.isEmpty() || autoStartMacs.isEmpty()) return false
        return autoStartMacs.any { it.trim().equals(mac, ignoreCase = true) }
    }

    /**
     * Whether a telephone call might be active. An unknown audio mode (null)
     * is treated as a possible call.
     */
    fun callMayBeActive(audioMode: Int?): Boolean {
        return audioMode == null || audioMode != AUDIO_MODE_NORMAL
    }

    /**
     * Whether the escalation is spent: at least one escalation happened and
     * enough pokes followed it.
     */
    fun escalationSpent(escalationsUsed: Int, pokesSinceLastAccept: Int): Boolean {
        // With no escalation yet, this is never spent, however many pokes occurred.
        return escalationsUsed > 0 &&
            pokesSinceLastAccept >= POKES_AFTER_ESCALATION
    }
}
