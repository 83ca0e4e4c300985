package com.evtavan.openheadunit.aap

/**
 * Pure, android-free policy for the warm MediaCodec relaunch wake-up cascade,
 * so the decision is unit-testable without the Android codec stack. This only
 * decides *whether* and *then-what*: a single focus cycle per relaunch,
 * followed by throttled nudges.
 */
object WarmRelaunchKeyframePolicy {

    enum class Action { NONE, NUDGE, CYCLE_FOCUS }

    const val NUDGE_THROTTLE_MS = 1000L
    const val FOCUS_CYCLE_GAP_MS = 400L

    /** Surface age past which a silent session earns the one focus cycle. */
    const val ESCALATE_AFTER_SURFACE_MS = 850L

    /** Shorter surface age used when the teardown did not release focus. */
    const val ESCALATE_AFTER_SURFACE_WITHOUT_RELEASE_MS = 100L

    /**
     * decide() defaults to the focus-releasing value, so callers that omit the argument get 850
     * ms.
     */
    fun escalateAfterSurfaceMs(teardownReleasesFocus: Boolean): Long =
        if (teardownReleasesFocus) ESCALATE_AFTER_SURFACE_MS
        else ESCALATE_AFTER_SURFACE_WITHOUT_RELEASE_MS

    /**
     * @param sessionHasRendered a frame already reached the decoder this
     *   projection run — a silent projection proper, not a black picture.
     * @param renderedSinceSurfaceSet the relaunch's OWN surface received its
     *   first frame; no wake-up can be owed.
     * @param transportStarted the send thread is up (handshake complete);
     *   before that, seemingly silent relaunches are startup noise.
     * @param msSinceLinkActivity time since the last observed link activity;
     *   when it exceeds [linkQuietThresholdMs] the cascade abstains.
     *   A huge threshold disables the guard.
     */
    fun decide(
        sessionHasRendered: Boolean,
        renderedSinceSurfaceSet: Boolean,
        transportStarted: Boolean,
        msSinceSurfaceSet: Long,
        msSinceLinkActivity: Long,
        linkQuietThresholdMs: Long,
        cycleAlreadySpent: Boolean,
        msSinceLastRequest: Long,
        escalateAfterSurfaceMs: Long = ESCALATE_AFTER_SURFACE_MS,
    ): Action {
        // Every abstain check runs before any escalation, so a wake-up is only produced for a
        // session that rendered before and whose new surface is still silent.
        if (!transportStarted) return Action.NONE
        if (renderedSinceSurfaceSet) return Action.NONE
        if (!sessionHasRendered) return Action.NONE
        // The comparison is strict, so a quiet time equal to the threshold still allows a wake-up.
        if (msSinceLinkActivity > linkQuietThresholdMs) return Action.NONE
        // For example, with release the cascade waits until the surface is 850 ms old, so at 849
        // ms it abstains.
        if (msSinceSurfaceSet < escalateAfterSurfaceMs) return Action.NONE
        if (!cycleAlreadySpent) return Action.CYCLE_FOCUS
        // The comparison is inclusive, so exactly 1000 ms since the last request already permits a
        // nudge.
        return if (msSinceLastRequest >= NUDGE_THROTTLE_MS) Action.NUDGE else Action.NONE
    }

    const val HEALTHY_FIRST_FRAME_CEILING_MS = 404L
}
