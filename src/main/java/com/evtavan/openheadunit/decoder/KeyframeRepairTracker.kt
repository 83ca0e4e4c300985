package com.evtavan.openheadunit.decoder

/**
 * Tracks whether a fed keyframe has produced its own rendered output.
 *
 * After [onKeyframeFed], the keyframe counts as decoded once a frame with a timestamp at or
 * above the keyframe's is rendered, or once [RENDERS_BEFORE_TIMESTAMPS_DISBELIEVED] earlier-
 * timestamped frames have been rendered while waiting; in the latter case the decoder's
 * timestamps are flagged as unusable.
 */
class KeyframeRepairTracker {
    private var pendingPtsUs = NONE
    private var rendersWhilePending = 0
    private var decoded = false
    private var disbelievedTimestamps = false

    val keyframeDecoded: Boolean
        @Synchronized get() = decoded

    val awaitingOutput: Boolean
        @Synchronized get() = pendingPtsUs != NONE

    /** A keyframe was confirmed from a frame rendered out of timestamp order at least once:
     * rendered timestamps should no longer be trusted. */
    val timestampsUnusable: Boolean
        @Synchronized get() = disbelievedTimestamps

    @Synchronized
    fun onKeyframeFed(ptsUs: Long) {
        // A new keyframe replaces any pending one and restarts the count. The decoded mark stays
        // as it was.
        pendingPtsUs = ptsUs
        rendersWhilePending = 0
    }

    /**
     * Returns true once the pending keyframe is confirmed — a frame at or after the keyframe's
     * pts, or any earlier frame after [RENDERS_BEFORE_TIMESTAMPS_DISBELIEVED] renders while
     * pending (which also marks timestamps as unusable).
     */
    @Synchronized
    fun onFrameRendered(ptsUs: Long): Boolean {
        // Renders arriving while no keyframe is pending do not count toward the threshold.
        if (pendingPtsUs == NONE) return false
        if (ptsUs < pendingPtsUs) {
            // With a threshold of 30, the first 29 earlier-timestamped renders are ignored and the
            // 30th confirms the keyframe.
            rendersWhilePending++
            if (rendersWhilePending < RENDERS_BEFORE_TIMESTAMPS_DISBELIEVED) return false
            disbelievedTimestamps = true
        }
        // Both the in-order path and the threshold path end here, so the next keyframe starts from
        // a clean count.
        pendingPtsUs = NONE
        rendersWhilePending = 0
        decoded = true
        return true
    }

    /** Clears the pending keyframe and the decoded mark; the timestamp-untrust flag is kept. */
    @Synchronized
    fun reset() {
        pendingPtsUs = NONE
        rendersWhilePending = 0
        decoded = false
    }

    companion object {
        /**
         * The value -1 marks that no keyframe is pending.
         */
        private const val NONE = -1L

        /**
         * Renders with a PTS below the pending keyframe's to wait through before accepting such
         * a frame as the keyframe's output and concluding the decoder's timestamps are unusable.
         */
        const val RENDERS_BEFORE_TIMESTAMPS_DISBELIEVED = 30
    }
}
