/*
 * Turns cumulative video counters into shown and received frames per second plus average decode
 * milliseconds, keeping the previous sample as the baseline for the next call.
 */
package com.evvelin.xcertplay.media

/** Turns cumulative counters into per-second rates; null for the first sample or when counters go backwards. */
class LiveVideoMeter {
    private var last: LiveVideoCounters? = null
    private var lastNanos = 0L

    fun update(counters: LiveVideoCounters?, nowNanos: Long): LiveVideoReading? {
        val previous = last
        val previousNanos = lastNanos
        // The baseline is replaced before the checks below, so a rejected sample still becomes the
        // next comparison point.
        last = counters
        lastNanos = nowNanos
        if (
            counters == null || previous == null ||
            nowNanos - previousNanos <= 0L ||
            counters.received < previous.received ||
            counters.rendered < previous.rendered
        ) return null

        val seconds = (nowNanos - previousNanos) / 1_000_000_000.0
        val count = counters.decodeSamples - previous.decodeSamples
        // Integer math: 3 decode samples totalling 45,000,000 ns give 15 ms; -1 means no decodes
        // happened in the interval.
        val average = if (count > 0L) {
            (counters.decodeNanos - previous.decodeNanos) / count / 1_000_000L
        } else -1L
        return LiveVideoReading(
            shownFps = Math.round((counters.rendered - previous.rendered) / seconds).toInt(),
            receivedFps = Math.round((counters.received - previous.received) / seconds).toInt(),
            decodeMillis = average.toInt(),
        )
    }

    fun reset() {
        last = null
        lastNanos = 0L
    }
}
