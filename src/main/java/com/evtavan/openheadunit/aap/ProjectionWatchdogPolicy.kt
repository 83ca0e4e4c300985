package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.connection.CommManager

/**
 * Watchdog rules for a projection whose video frames have stopped.
 *
 * A frame gap alone is ambiguous, so the "reconnecting" state also requires the
 * link to be quiet.
 */
object ProjectionWatchdogPolicy {
    /** Frame gap after which the session counts as stalled. */
    const val FRAME_GAP_MS = 10_000L

    /** Link inactivity after which a frame stall counts as a disconnect. */
    const val LINK_QUIET_MS = 10_000L

    /**
     * True while the session has completed the handshake or started its transport.
     */
    fun isSessionLive(state: CommManager.ConnectionState): Boolean =
        state is CommManager.ConnectionState.HandshakeComplete ||
            state is CommManager.ConnectionState.TransportStarted

    /**
     * True when both the frame stream and the link have been quiet longer than their limits.
     *
     * [frameGapMs] and [linkQuietMs] are "time since the last frame" and "time since the
     * last link activity", respectively.
     */
    fun shouldShowReconnecting(frameGapMs: Long, linkQuietMs: Long): Boolean =
        frameGapMs > FRAME_GAP_MS && linkQuietMs > LINK_QUIET_MS

    /**
     * Whether to request video focus now: only when the picture has stopped and
     * [VideoRecoveryPolicy.canRequestKeyframe] allows another request.
     */
    fun shouldRequestVideoFocus(pictureStopped: Boolean, nowMs: Long, lastRequestMs: Long): Boolean = when {
        // Rate limiting is left to VideoRecoveryPolicy, and lastRequestMs is only consulted while
        // the picture is stopped. A running picture never triggers a request.
        pictureStopped -> VideoRecoveryPolicy.canRequestKeyframe(nowMs, lastRequestMs)
        else -> false
    }

    /**
     * True when a live session with a set surface has rendered nothing since the surface was
     * set and the warm relaunch cycle has not been spent yet.
     */
    fun shouldNudgeForFirstFrame(
        sessionLive: Boolean,
        surfaceSet: Boolean,
        renderedSinceSurfaceSet: Boolean,
        warmRelaunchCycleSpent: Boolean
    ): Boolean = when {
        // Any single condition vetoes the nudge. Once a frame renders after the surface is set, or
        // the relaunch cycle is spent, this stays false until the caller's flags change.
        !sessionLive || !surfaceSet || renderedSinceSurfaceSet || warmRelaunchCycleSpent -> false
        else -> true
    }

}
