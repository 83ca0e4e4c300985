package com.evvelin.xcertplay.media

import java.util.Queue

/**
 * Drops queued packets once the queue has stayed too far behind the newest sample for a
 * grace period, until the remaining lag is back under the recovery target.
 */
class MediaPacketLagGuard(private val clockRate: Int) {
    private var congestionSinceNs = 0L
    private var recovering = false

    /** Frames between the oldest queued packet and the newest sample on a wrapping 32-bit
     *  clock; spans longer than the valid limit count as zero. */
    fun <T> pendingFrames(queue: Queue<T>, newestSample: Int, timestampOf: (T) -> Int): Long {
        if (clockRate <= 0) return 0L
        val first = queue.peek() ?: return 0L
        // The mask gives the unsigned 32-bit difference, so a wrapped clock still counts forward.
        // Newest 5 against oldest 0xFFFFFFFB is 10 frames.
        val frames = (newestSample.toLong() - timestampOf(first)) and 0xffffffffL
        // A head timestamp ahead of the newest sample yields a span near 2^32 and reads as no lag.
        return if (frames <= clockRate * MAX_VALID_SPAN_SECONDS.toLong()) frames else 0L
    }

    /** @return the number of packets dropped from the queue for recovery. */
    fun <T> recover(queue: Queue<T>, newestSample: Int, timestampOf: (T) -> Int, nowNs: Long): Int {
        val pendingNs = pendingFrames(queue, newestSample, timestampOf) * 1_000_000_000L /
            clockRate.coerceAtLeast(1)
        if (!recovering) {
            if (pendingNs <= CONGESTION_THRESHOLD_NS) {
                congestionSinceNs = 0L
                return 0
            }
            // Zero means no congestion is timed yet. The first sample over the threshold only
            // starts the grace period.
            if (congestionSinceNs == 0L) {
                congestionSinceNs = nowNs
                return 0
            }
            if (nowNs - congestionSinceNs < CONGESTION_GRACE_NS) return 0
            recovering = true
        }

        // Hysteresis: drops stop at 500 ms, but recovery ends only under 200 ms. The ending call
        // drops nothing.
        if (pendingNs <= RECOVERY_END_NS) {
            recovering = false
            congestionSinceNs = 0L
            return 0
        }

        var removed = 0
        // Lag is recomputed after each removal. The loop stops at the target or on an empty queue.
        while (queue.isNotEmpty() &&
            pendingFrames(queue, newestSample, timestampOf) * 1_000_000_000L /
                clockRate.coerceAtLeast(1) > RECOVERY_TARGET_NS &&
            queue.poll() != null
        ) {
            removed++
        }
        return removed
    }

    companion object {
        const val CONGESTION_THRESHOLD_NS = 1_500_000_000L
        const val CONGESTION_GRACE_NS = 1_500_000_000L
        const val RECOVERY_TARGET_NS = 500_000_000L
        const val RECOVERY_END_NS = 200_000_000L
        const val MAX_VALID_SPAN_SECONDS = 16
    }
}
