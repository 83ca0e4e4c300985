package com.evtavan.openheadunit.decoder

/**
 * Decides what *kind* of no-frame stall a decoder is in, so recovery can take the right action.
 *
 *  - **PHONE_IDLE** – no input has reached the decoder for longer than the idle threshold.
 *  - **STARVED_OF_KEYFRAME** – the current decoder has not produced a frame yet, although the
 *    session has rendered before, and the stall is still within the keyframe patience window.
 *  - **STALLED** – every other no-frame stall.
 */
object DecoderStallCausePolicy {

    enum class Cause { PHONE_IDLE, STARVED_OF_KEYFRAME, STALLED }

    /**
     * How long keyframe starvation is tolerated before it is treated as a genuine STALLED.
     */
    const val KEYFRAME_STARVATION_PATIENCE_MS = 15_000L

    /**
     * @param stallGapMs ms since the last *decoded* frame.
     * @param inputIdleGapMs ms since the last *input* into the decoder.
     * @param inputIdleThresholdMs above this input gap the phone is treated as idle.
     * @param keyframeDecodedSinceStart whether the current decoder has ever produced a frame.
     * @param sessionHasRendered whether anything has ever rendered this session.
     */
    fun classify(
        stallGapMs: Long,
        inputIdleGapMs: Long,
        inputIdleThresholdMs: Long,
        keyframeDecodedSinceStart: Boolean,
        sessionHasRendered: Boolean
    ): Cause = when {
        // Checked first, so an idle phone is never reported as a stall, whatever its keyframe
        // state. A gap exactly equal to the threshold does not count as idle.
        inputIdleGapMs > inputIdleThresholdMs -> Cause.PHONE_IDLE
        // A decoder that already produced a frame, or a session that never rendered, cannot be
        // keyframe-starved, so both fall straight to STALLED.
        keyframeDecodedSinceStart -> Cause.STALLED
        !sessionHasRendered -> Cause.STALLED
        // No reference frame yet: only escalate once the starvation outlasts the patience window.
        stallGapMs >= KEYFRAME_STARVATION_PATIENCE_MS -> Cause.STALLED
        else -> Cause.STARVED_OF_KEYFRAME
    }
}
