package com.evvelin.xcertplay

import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

object HevcSupport {
    data class Decoder(val name: String, val hardware: Boolean)

    /**
     * Any failure while listing codecs gives an empty list, which usable() treats as no decoder.
     */
    fun decoders(): List<Decoder> = runCatching {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { info ->
                !info.isEncoder && info.supportedTypes.any {
                    // Matched without regard to case. Encoders are excluded above.
                    it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true)
                }
            }
            .map { info ->
                val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Q the platform reports hardware acceleration directly.
                    info.isHardwareAccelerated
                } else {
                    // Before Q there is no hardware flag; the platform's software decoders
                    // are recognised by their name prefixes.
                    !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
                }
                // Software decoders are still listed, with hardware false.
                Decoder(info.name, hardware)
            }
    }.getOrDefault(emptyList())

    // HEVC is usable when requested and either a hardware decoder exists, or software
    // decoding was chosen and at least one decoder exists.
    fun usable(
        requested: Boolean,
        softwareChosen: Boolean,
        decoders: List<Decoder>,
    ): Boolean = requested && (
        decoders.any { it.hardware } || (softwareChosen && decoders.isNotEmpty())
    )
}
