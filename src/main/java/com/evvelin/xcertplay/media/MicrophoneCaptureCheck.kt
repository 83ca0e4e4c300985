package com.evvelin.xcertplay.media

import android.media.AudioManager
import kotlin.math.abs
import kotlin.math.max

/**
 * Judges whether microphone capture keeps up with real time.
 *
 * After the first delivered data, a warm-up period is skipped. The bytes delivered during
 * the following measurement window are then compared with [bytesPerSecond], and a single
 * verdict is given:
 *
 *  - **slow-capture**: less than [MIN_REALTIME_PERCENT] percent of the expected bytes arrived;
 *  - **silent-capture**: the rate is fine, but every sample so far was zero while the audio
 *    mode is `MODE_IN_COMMUNICATION`;
 *  - **ok**: otherwise.
 *
 * Time is passed in as nanoseconds, so the logic runs without hardware.
 */
class MicrophoneCaptureCheck(
    private val bytesPerSecond: Long,
    private val warmUpNs: Long = WARM_UP_NS,
    private val windowNs: Long = WINDOW_NS,
) {
    enum class Verdict(val label: String) { OK("ok"), SLOW("slow-capture"), SILENT("silent-capture") }

    class Result(val verdict: Verdict, val realtimePercent: Int, val peak: Int, val audioMode: Int?)

    private var firstDataNs = NOT_STARTED
    private var measureStartNs = NOT_STARTED
    private var measuredBytes = 0L
    private var peak = 0
    private var judged = false

    fun reset() {
        firstDataNs = NOT_STARTED
        measureStartNs = NOT_STARTED
        measuredBytes = 0L
        peak = 0
        judged = false
    }

    /**
     * Feeds one read of [count] bytes. Returns the verdict once, on the read that closes the
     * measurement window, and null otherwise. [audioMode] is only queried at that point; a
     * failing query counts as an unknown mode.
     */
    fun read(pcm: ByteArray, count: Int, nowNs: Long, audioMode: () -> Int?): Result? {
        // The verdict is given only once until reset. Zero or negative counts are ignored and do
        // not start the clock.
        if (judged || count <= 0) return null
        peak = max(peak, peakOf(pcm, count))
        // The first read's bytes are never counted; it only starts the warm-up timer.
        if (firstDataNs == NOT_STARTED) {
            firstDataNs = nowNs
            return null
        }
        if (measureStartNs == NOT_STARTED) {
            // The read that ends warm-up only opens the window; its bytes are not measured.
            if (nowNs - firstDataNs >= warmUpNs) measureStartNs = nowNs
            return null
        }
        measuredBytes += count
        val windowNow = nowNs - measureStartNs
        if (windowNow < windowNs) return null
        judged = true
        // Uses the real elapsed time, not windowNs, so a late closing read does not inflate the
        // rate. Example: 32000 bytes/s, 48000 bytes over 1.5 s gives 100 percent.
        val percent = Math.round(measuredBytes * 100.0 * NANOS_PER_SECOND /
                (bytesPerSecond.toDouble() * windowNow)).toInt()
        val mode = runCatching { audioMode() }.getOrNull()
        val verdict = when {
            percent < MIN_REALTIME_PERCENT -> Verdict.SLOW
            // Peak includes warm-up reads. A slow rate takes precedence, and an unknown mode never
            // yields SILENT.
            peak == 0 && mode == AudioManager.MODE_IN_COMMUNICATION -> Verdict.SILENT
            else -> Verdict.OK
        }
        return Result(verdict, percent, peak, mode)
    }

    /** Peak |amplitude| of the 16-bit little-endian PCM samples in the first [count] bytes. */
    private fun peakOf(pcm: ByteArray, count: Int): Int {
        var loudest = 0
        val end = minOf(count, pcm.size)
        var index = 0
        // A trailing odd byte is ignored.
        while (index + 1 < end) {
            // The low byte is masked; the high byte keeps its sign, so the result is a signed
            // 16-bit sample.
            val sample = ((pcm[index].toInt() and 0xFF) or (pcm[index + 1].toInt() shl 8)).toShort()
            loudest = max(loudest, abs(sample.toInt()))
            index += 2
        }
        return loudest
    }

    companion object {
        /** Marks a timestamp that has not been taken yet. */
        private const val NOT_STARTED = Long.MIN_VALUE

        private const val NANOS_PER_SECOND = 1_000_000_000.0

        const val WARM_UP_NS = 500_000_000L

        const val WINDOW_NS = 1_500_000_000L
        const val MIN_REALTIME_PERCENT = 80
    }
}
