/*
 * Converts interleaved 16-bit little-endian PCM to factor times its frame rate, emitting factor
 * output frames per input frame. Each channel keeps a circular history of its last tapsPerPhase
 * input samples, and each output sample is that history dotted with one phase's taps, newest
 * sample first. The history persists across process calls, so consecutive buffers of one stream
 * are filtered without a seam.
 */
package com.evvelin.xcertplay.media

import kotlin.collections.sum
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceIn

// Integer-factor polyphase upsampler for interleaved 16-bit little-endian
// PCM. The interpolation filter is a Blackman-windowed sinc low-pass split
// into one set of taps per output phase.
internal class PcmUpsampler(
    private val factor: Int,
    private val channels: Int,
    private val tapsPerPhase: Int = TAPS_PER_PHASE
) {
    /**
     * Each of the three sizes must be at least 1, or construction throws IllegalArgumentException.
     */
    init {
        require(factor >= 1) { "factor $factor" }
        require(channels >= 1) { "channels $channels" }
        require(tapsPerPhase >= 1) { "tapsPerPhase $tapsPerPhase" }
    }

    private val phases = design(factor, tapsPerPhase)
    /**
     * Histories start at zero, so the first outputs ramp in from silence.
     */
    private val history = Array(channels) { FloatArray(tapsPerPhase) }
    private var newest = 0

    /**
     * A trailing partial frame is dropped: stereo at factor 3 with 10 input bytes gives 4-byte
     * frames, 2 frames, 2 * 4 * 3 = 24 bytes.
     */
    fun outputBytes(inputBytes: Int): Int {
        val frameBytes = channels * Short.SIZE_BYTES
        return inputBytes / frameBytes * frameBytes * factor
    }

    /**
     * The output must hold outputBytes(inputBytes) bytes from outputOffset, and the return value
     * equals that count; trailing partial-frame bytes are ignored, not carried to the next call.
     */
    fun process(
        input: ByteArray,
        inputOffset: Int,
        inputBytes: Int,
        output: ByteArray,
        outputOffset: Int
    ): Int {
        val frameBytes = channels * Short.SIZE_BYTES
        val frames = inputBytes / frameBytes
        var cursor = outputOffset
        for (frame in 0 until frames) {
            // Advancing before the write leaves newest pointing at the sample just stored.
            newest = (newest + 1) % tapsPerPhase
            for (channel in 0 until channels) {
                val at = inputOffset + frame * frameBytes + channel * Short.SIZE_BYTES
                // The low byte is masked to 0..255 and toShort restores the sign from the high
                // byte, so bytes 0x00, 0x80 decode to -32768.
                history[channel][newest] =
                    ((input[at].toInt() and 0xff) or (input[at + 1].toInt() shl 8)).toShort().toFloat()
            }
            for (phase in 0 until factor) {
                val coefficients = phases[phase]
                for (channel in 0 until channels) {
                    val samples = history[channel]
                    var sum = 0f
                    var index = newest
                    // Tap k pairs with the sample k frames old, wrapping from index 0 to
                    // tapsPerPhase - 1.
                    for (tap in 0 until tapsPerPhase) {
                        sum += samples[index] * coefficients[tap]
                        index = if (index == 0) tapsPerPhase - 1 else index - 1
                    }
                    // Ringing can push the sum past 16-bit range, so it is rounded and clamped
                    // before being written as two bytes, low byte first.
                    val value = sum.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    output[cursor] = value.toByte()
                    output[cursor + 1] = (value shr Byte.SIZE_BITS).toByte()
                    cursor += Short.SIZE_BYTES
                }
            }
        }
        return cursor - outputOffset
    }

    companion object {
        const val TAPS_PER_PHASE = 24

        private fun design(factor: Int, tapsPerPhase: Int): Array<FloatArray> {
            val length = factor * tapsPerPhase
            // With factor 1 the single phase has tap 0 equal to 1, so input passes through
            // unchanged.
            if (factor == 1) return arrayOf(FloatArray(tapsPerPhase) { if (it == 0) 1f else 0f })
            // Cutoff is in cycles per output sample: factor 2 gives 0.225, just below the input
            // Nyquist of 0.25.
            val cutoff = 0.45 / factor
            val center = (length - 1) / 2.0
            val prototype = DoubleArray(length) { index ->
                val distance = index - center
                val sinc = if (distance == 0.0) 1.0 else {
                    sin(2 * PI * cutoff * distance) / (2 * PI * cutoff * distance)
                }
                // Blackman window.
                val blackman = 0.42 - 0.5 * cos(2 * PI * index / (length - 1)) +
                    0.08 * cos(4 * PI * index / (length - 1))
                sinc * blackman
            }
            // Phase p takes prototype[p], prototype[p + factor] and so on, and is divided by its
            // own sum so every phase passes a constant signal at unity gain.
            return Array(factor) { phase ->
                val coefficients = DoubleArray(tapsPerPhase) { prototype[phase + it * factor] }
                val gain = coefficients.sum()
                FloatArray(tapsPerPhase) { (coefficients[it] / gain).toFloat() }
            }
        }

        // Fraction of the input Nyquist frequency kept by the low-pass filter.
        private const val CUTOFF_OF_INPUT_NYQUIST = 0.90
    }
}
