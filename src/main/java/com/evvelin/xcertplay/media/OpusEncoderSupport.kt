package com.evvelin.xcertplay.media

import android.media.MediaCodecList
import android.media.MediaFormat

import kotlin.io.use

// Opus encoding is available when the platform lists an Opus encoder, or
// otherwise when the bundled software encoder opens and turns one frame of
// silence into at least one non-empty packet. A failed platform check
// therefore does not disqualify the bundled library.
internal object OpusEncoderSupport {
    fun isAvailable(): Boolean = isAvailable(
        platformAvailable = ::platformAvailable,
        software = { SoftwareOpusEncoder(48000) }
    )

    internal fun isAvailable(
        platformAvailable: () -> Boolean,
        software: () -> MicrophoneOpusEncoder
    ): Boolean {
        // A platform probe that throws counts as unavailable, so the bundled encoder is still
        // tried.
        if (runCatching(platformAvailable).getOrDefault(false)) return true

        return runCatching {
            // use closes the encoder even when encode throws, and any failure here counts as
            // unavailable.
            software().use { encoder ->
                encoder.available && encoder.encode(ByteArray(1920)).any { it.isNotEmpty() }
            }
        }.getOrDefault(false)
    }

    private fun platformAvailable(): Boolean = @Suppress("DEPRECATION") MediaCodecList(MediaCodecList.REGULAR_CODECS)
        .codecInfos
        .any { info ->
            info.isEncoder &&
                info.supportedTypes.any { type -> type.equals(MediaFormat.MIMETYPE_AUDIO_OPUS, ignoreCase = true) }
        }
}
