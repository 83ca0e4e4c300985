/*
 * Turns interleaved 16-bit little-endian PCM into sixteen band levels from 1 to 15. analyze mixes
 * each frame to mono into a 2048-frame ring, and once the ring is full and 1920 new frames have
 * arrived, levels runs one Goertzel filter per frequency and scales the decibels against a
 * decaying peak. Otherwise analyze returns the previous result.
 */
package com.evvelin.xcertplay.media

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class AmbientMusicBandAnalyzer(
    private val sampleRate: Int,
    private val channels: Int,
) {
    private val ring = DoubleArray(WINDOW_FRAMES)
    private var next = 0
    private var filled = 0
    private var framesSinceAnalysis = 0
    private var peakDb = SILENCE_DB
    private var last = IntArray(BAND_COUNT) { 1 }
    /**
     * The sample rate is clamped to at least 1, so the coefficient never divides by zero.
     */
    private val coefficients = DoubleArray(BAND_COUNT) { band ->
        2.0 * cos(2.0 * PI * FREQUENCIES[band] / sampleRate.coerceAtLeast(1))
    }

    fun analyze(data: ByteArray, offset: Int, length: Int): IntArray {
        val inputChannels = channels.coerceAtLeast(1)
        val frameBytes = inputChannels * 2
        // Rejects out-of-range slices and slices shorter than one frame, and the loop below
        // ignores any trailing partial frame.
        if (offset < 0 || length < frameBytes || offset > data.size - length) return last
        var frames = 0
        var index = offset
        while (index + frameBytes <= offset + length) {
            var sum = 0.0
            for (channel in 0 until inputChannels) {
                // Decodes each channel sample as little-endian, with the low byte unsigned and the
                // high byte signed, then normalizes it to about -1..1.
                val sample = (
                    (data[index + channel * 2].toInt() and 0xFF) or
                        (data[index + channel * 2 + 1].toInt() shl 8)
                    ).toShort().toInt()
                sum += sample / 32768.0
            }
            ring[next] = sum / inputChannels
            next = (next + 1) % WINDOW_FRAMES
            if (filled < WINDOW_FRAMES) filled++
            frames++
            index += frameBytes
        }
        framesSinceAnalysis += frames
        if (filled < WINDOW_FRAMES || framesSinceAnalysis < ANALYSIS_FRAMES) return last
        framesSinceAnalysis = 0
        last = levels()
        return last
    }

    private fun levels(): IntArray {
        val decibels = DoubleArray(BAND_COUNT)
        var framePeak = SILENCE_DB
        for (band in 0 until BAND_COUNT) {
            val coefficient = coefficients[band]
            var previous = 0.0
            var older = 0.0
            var position = next
            // Goertzel filter over the ring buffer, oldest sample first
            repeat(WINDOW_FRAMES) {
                val current = ring[position] + coefficient * previous - older
                older = previous
                previous = current
                position = if (position + 1 == WINDOW_FRAMES) 0 else position + 1
            }
            val power = previous * previous + older * older - coefficient * previous * older
            // The magnitude is scaled by 2/N, and the decibel value is then floored at -80 dB.
            val magnitude = 2.0 * sqrt(abs(power)) / WINDOW_FRAMES
            decibels[band] = (20.0 * log10(magnitude + 1e-9)).coerceAtLeast(SILENCE_DB)
            framePeak = maxOf(framePeak, decibels[band])
        }
        // The peak jumps at once to any louder frame but otherwise falls 0.16 dB per analysis.
        peakDb = maxOf(framePeak, peakDb - PEAK_DECAY_DB)
        // If even the peak is within 6 dB of the -80 dB floor, every band shows level 1.
        if (peakDb <= SILENCE_DB + 6.0) return IntArray(BAND_COUNT) { 1 }
        return IntArray(BAND_COUNT) { band ->
            val fraction = ((decibels[band] - (peakDb - RANGE_DB)) / RANGE_DB).coerceIn(0.0, 1.0)
            1 + (fraction * (MAX_LEVEL - 1)).toInt()
        }
    }

    companion object {
        const val BAND_COUNT = 16
        const val MAX_LEVEL = 15
        private const val WINDOW_FRAMES = 2048
        private const val ANALYSIS_FRAMES = 1920
        private const val SILENCE_DB = -80.0
        private const val RANGE_DB = 36.0
        private const val PEAK_DECAY_DB = 0.16
        val FREQUENCIES = intArrayOf(
            40, 80, 120, 200, 250, 300, 400, 500,
            600, 700, 800, 900, 1_200, 1_600, 1_800, 3_500,
        )
    }
}
