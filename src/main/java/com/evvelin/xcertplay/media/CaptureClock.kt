package com.evvelin.xcertplay.media

import android.media.AudioTimestamp
import kotlin.ranges.coerceAtLeast

/**
 * Estimates the wall-clock capture time of microphone samples from the recorder's timestamp,
 * falling back to a fixed latency before the read time when no timestamp is available.
 */
class CaptureClock(private val sampleRate: Int) {

    private val timestamp = AudioTimestamp()
    private var samplesRead = 0L
    private var lastReadEndNs = 0L
    private var lastReadSamples = 0

    fun read(recorder: MicrophoneRecorder, samples: Int) {
        samplesRead += samples
        lastReadSamples = samples

        val beforeNs = System.nanoTime()
        val stamped = runCatching { recorder.timestamp(timestamp) }.getOrDefault(false) &&
            timestamp.nanoTime > 0
        lastReadEndNs = if (stamped) {
            // Extrapolates from the stamped frame to the end of this read. At 48000 Hz, 9600
            // samples read against framePosition 4800 lands 100 ms after nanoTime.
            timestamp.nanoTime + (samplesRead - timestamp.framePosition) * 1_000_000_000L / sampleRate
        } else {
            beforeNs - FALLBACK_LATENCY_NS
        }
    }

    /** Wall-clock capture time of the [samplesIntoRead]th sample of the last read. */
    fun frameEndNs(samplesIntoRead: Int): Long {
        // Clamped so an index past the read never lands after its end.
        val lag = (lastReadSamples - samplesIntoRead).coerceAtLeast(0)
        return lastReadEndNs - lag * 1_000_000_000L / sampleRate
    }

    private companion object {
        // Assumed capture latency when the recorder gives no timestamp.
        const val FALLBACK_LATENCY_NS = 20_000_000L
    }
}
