package com.evtavan.openheadunit.connection

/**
 * Decides how to answer a refresh while a group create may still be in flight, with each create
 * counted as in flight for at most [CREATE_GRACE_MS].
 */
object NativeCreateWindow {

    /** How long a requested create counts as in flight. */
    const val CREATE_GRACE_MS = 15_000L

    /**
     * Whether a create requested at [requestedAtMs] (0 meaning none was requested) is still younger
     * than [CREATE_GRACE_MS] at [nowMs].
     */
    fun inFlight(requestedAtMs: Long, nowMs: Long): Boolean =
        requestedAtMs != 0L && nowMs - requestedAtMs in 0 until CREATE_GRACE_MS

    /**
     * Redeliver when a group exists, create one when nothing is in flight or under way, and wait
     * otherwise.
     */
    fun refresh(groupExists: Boolean, createInFlight: Boolean, creatingOrCreated: Boolean): RefreshAction =
        when {
            // An existing group wins over any pending create, so a refresh never starts a second
            // group.
            groupExists -> RefreshAction.REDELIVER
            // Both must be clear. A create requested 16 s ago is no longer in flight, but it still
            // waits while creation is under way.
            !createInFlight && !creatingOrCreated -> RefreshAction.CREATE
            else -> RefreshAction.WAIT
        }

    /**
     * Delay until [CREATE_GRACE_MS] after [requestedAtMs] has passed, clamped to the grace period,
     * plus a 500 ms margin.
     */
    fun recheckDelayMs(requestedAtMs: Long, nowMs: Long): Long =
        (CREATE_GRACE_MS - (nowMs - requestedAtMs)).coerceIn(0L, CREATE_GRACE_MS) + 500L

    enum class RefreshAction { REDELIVER, WAIT, CREATE }
}
