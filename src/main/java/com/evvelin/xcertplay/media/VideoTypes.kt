package com.evvelin.xcertplay.media

/** Where the phone's picture sits in the view, in pixels. */
data class CarPlayVideoLayout(val left: Float, val top: Float, val width: Float, val height: Float)

/** Running totals of the video pipeline. */
data class LiveVideoCounters(
    val received: Long,
    val rendered: Long,
    val decodeSamples: Long,
    val decodeNanos: Long,
)

/** Rates over the last interval; [decodeMillis] is -1 without decode samples. */
data class LiveVideoReading(val shownFps: Int, val receivedFps: Int, val decodeMillis: Int)

object VideoDecodeQueue {
    data class Backlog(val pendingFrames: Int, val newestPendingReceivedNs: Long?)
}

/** How handing the decoder's surface back ended. */
enum class DetachOutcome { DETACHED, RELEASED, FAILED }
