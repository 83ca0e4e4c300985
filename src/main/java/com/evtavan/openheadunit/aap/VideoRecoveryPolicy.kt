package com.evtavan.openheadunit.aap

/**
 * Pure, android-free decision helpers for the video-decoder loss-of-reference
 * recovery path, so the drop-frame branching is directly testable.
 */
object VideoRecoveryPolicy {

    /**
     * Floor on how often a video-stream re-sync IFRAME_REQUEST may be sent
     * regardless of how many drop bursts arrive within the window, so
     * back-to-back drops are collapsed into a single request.
     */
    const val KEYFRAME_REQUEST_THROTTLE_MS = 1000L

    /**
     * Whether a video-stream re-sync IFRAME_REQUEST may be sent now, given the
     * last one. Boundary is strict (> throttle).
     */
    fun canRequestKeyframe(nowMs: Long, lastRequestMs: Long): Boolean =
        nowMs - lastRequestMs > KEYFRAME_REQUEST_THROTTLE_MS

    /**
     * Whether a dropped frame should trigger a re-sync IFRAME_REQUEST:
     * only once the stream has already rendered at least one frame (a
     * drop before any successful decode is treated as startup noise) and
     * subject to [canRequestKeyframe]'s throttle.
     */
    fun shouldRequestOnDroppedFrame(
        hasRendered: Boolean,
        nowMs: Long,
        lastRequestMs: Long,
    ): Boolean = hasRendered && canRequestKeyframe(nowMs, lastRequestMs)
}
