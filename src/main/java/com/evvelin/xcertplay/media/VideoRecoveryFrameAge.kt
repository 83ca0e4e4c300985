package com.evvelin.xcertplay.media

/**
 * A received video frame is obsolete once it is at least 1.5 s old and the backlog holds a
 * pending frame that arrived at least 100 ms after it.
 */
internal object VideoRecoveryFrameAge {
    private const val RequestAgeMs = 1_500L
    private const val ReceiveSpreadMs = 100L

    fun isObsolete(nowNs: Long, receivedNs: Long, backlog: VideoDecodeQueue.Backlog): Boolean {
        // A receive time later than now is never treated as obsolete.
        if (nowNs < receivedNs || nowNs - receivedNs < RequestAgeMs * 1_000_000L) return false
        if (backlog.pendingFrames <= 0) return false
        val newest = backlog.newestPendingReceivedNs ?: return false
        // A pending frame stamped after now never makes this one obsolete.
        return newest <= nowNs && newest - receivedNs >= ReceiveSpreadMs * 1_000_000L
    }
}
