package com.evvelin.xcertplay.airplay

/**
 * Compares the positions reported in feedback requests with the furthest RTP
 * position observed, and produces a log line for the first report and for
 * reports that run too far ahead.
 */
internal class FeedbackPositionMonitor(
    private val sampleRate: Int,
    private val repeatNs: Long = 10_000_000_000L,
) {
    private var received: Long? = null
    private var baselineLogged = false
    private var lastOverrunNs: Long? = null

    /**
     * Track the furthest RTP position observed, mod 2^32.
     */
    @Synchronized
    fun observeRtp(sample: Int) {
        // Reads a negative Int as its unsigned RTP value.
        val position = sample.toLong() and 0xFFFFFFFFL
        val current = received
        // Late or repeated packets never move the position back.
        if (current == null || samplesAhead(position, current) > 0) {
            received = position
        }
    }

    /**
     * A log line for this feedback, or `null`.
     *
     * The first report is logged whatever its spread. After that a line is
     * only returned when the reported position is more than [OVERRUN_SECONDS]
     * ahead of the received one, no more often than every [repeatNs].
     */
    @Synchronized
    fun onFeedback(
        type: Int,
        connectionId: Any?,
        reported: Long,
        nowNs: Long,
    ): String? {
        // Nothing is logged until some RTP has been seen.
        val current = received ?: return null
        val ahead = samplesAhead(reported, current)
        // At 48000 Hz the limit is 4800 samples.
        val overrun = ahead > sampleRate * OVERRUN_SECONDS
        if (baselineLogged && !overrun) {
            return null
        }
        // The rate limit only starts after an overrun has been logged, so the first overrun always
        // logs.
        if (baselineLogged && lastOverrunNs?.let { nowNs - it < repeatNs } == true) {
            return null
        }
        baselineLogged = true
        if (overrun) {
            lastOverrunNs = nowNs
        }
        val aheadMs = 1_000 * ahead / sampleRate
        val flag = if (overrun) " overrun=true" else ""
        return "Audio: feedback type=$type id=${connectionId ?: 0} " +
            "reported=$reported received=$current aheadMs=$aheadMs$flag"
    }

    companion object {
        const val OVERRUN_SECONDS = 0.1

        /** Signed distance [sample] is ahead of [base], mod 2^32. */
        fun samplesAhead(sample: Long, base: Long): Long =
            ((sample - base) and 0xFFFFFFFFL).toInt().toLong()
    }
}
