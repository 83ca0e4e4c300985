package com.privinor.core.settings

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tanh

/**
 * dB presets and the gain helpers built on them: in-place scaling of PCM16 samples for
 * CarPlay playback and the volume offset percent for Android Auto.
 */
object AudioLevels {
    // Soft clip knee and the headroom above it, in PCM16 sample units.
    private const val KNEE = 24576f
    /**
     * KNEE + ROOM = 32767. Since tanh stays below 1, soft-clipped output never passes the 16-bit
     * maximum.
     */
    private const val ROOM = 8191f

    /** Playback gain presets in dB around the 0 dB reference. */
    val PLAYBACK_DB = listOf(-12, -9, -6, -3, 0, 3, 6)

    /** The playback presets plus two further boost steps. */
    val NAVIGATION_DB = PLAYBACK_DB + listOf(9, 12)

    /** Microphone gain presets in dB. */
    val MIC_DB = listOf(-6, 0, 3, 6, 9, 12)

    /** dB → linear amplitude factor. */
    fun linear(db: Int): Float = 10.0.pow(db / 20.0).toFloat()

    /** The Android Auto volume offset in percent for a dB preset, clamped to [-100, 100]. */
    fun aaOffsetPercent(db: Int): Int = ((linear(db) - 1f) * 100f).roundToInt().coerceIn(-100, 100)

    /** Scales the PCM16 samples in [data] in place by [gain]; boosts go through [softClip]
     * before being clamped to the 16-bit range. A gain of 1 leaves the data untouched. */
    fun scalePcm16(
        data: ByteArray,
        offset: Int,
        length: Int,
        gain: Float,
    ) {
        // A unity gain would rewrite every sample unchanged, so the whole pass is skipped.
        if (gain == 1f) return
        val start = offset
        // The length is rounded down to even, so a trailing odd byte is left as it is. For
        // example, length 5 processes 4 bytes.
        val end = offset + (length and 1.inv()) // whole samples
        var index = start
        while (index < end) {
            // Little-endian signed 16-bit sample.
            val sample = (data[index + 1].toInt() shl 8) or (data[index].toInt() and 0xFF)
            var boosted = sample * gain
            // Attenuation cannot exceed the 16-bit range, so only boosts need compressing.
            if (gain > 1f) boosted = softClip(boosted)
            val out = boosted.roundToInt().coerceIn(-32768, 32767)
            data[index] = out.toByte()
            data[index + 1] = (out shr 8).toByte()
            index += 2
        }
    }

    /** Exact passthrough up to the knee, smooth tanh compression above it. */
    internal fun softClip(x: Float): Float {
        val mag = abs(x)
        if (mag <= KNEE) return x
        // For x = 30000: 24576 + 8191 × tanh(5424 / 8191 ≈ 0.662) ≈ 24576 + 4748 ≈ 29324.
        val compressed = KNEE + ROOM * tanh((mag - KNEE) / ROOM)
        return if (x < 0f) -compressed else compressed
    }

    /** A PCM16 gain step for a dB preset (null = 0 dB). */
    fun pcmGain(db: Int): ((ByteArray, Int, Int) -> Unit)? {
        // A null gain lets callers skip the pass entirely instead of running one that changes
        // nothing.
        if (db == 0) return null
        val gain = linear(db)
        return { data, offset, length -> scalePcm16(data, offset, length, gain) }
    }

    /** Per-channel PCM16 gain for CarPlay playback, chosen by channel name. Null when all
     * three dB values are 0. */
    fun carPlayPlayback(
        mediaDb: Int,
        navigationDb: Int,
        callDb: Int,
    ): ((String, ByteArray, Int, Int) -> Unit)? {
        val media = pcmGain(mediaDb)
        val navigation = pcmGain(navigationDb)
        val call = pcmGain(callDb)
        // Returns null only when all three dB values are 0, so callers can leave playback
        // untouched.
        if (media == null && navigation == null && call == null) return null
        return { channel, data, offset, length ->
            val gain =
                when (channel) {
                    "MEDIA" -> media
                    "PHONE" -> call
                    else -> navigation // all other channels use the navigation gain
                }
            // A channel whose dB value is 0 has a null gain, so its data passes through unchanged.
            gain?.invoke(data, offset, length)
        }
    }
}
