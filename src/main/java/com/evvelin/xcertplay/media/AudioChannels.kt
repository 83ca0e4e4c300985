package com.evvelin.xcertplay.media

import android.graphics.Color

enum class AudioChannel { MEDIA, NAVIGATION, CALL, VOICE, ALERT }

enum class AudioChannelMappingMode { MOBILE_COMPATIBLE, SEPARATE }

/** Maps an AirPlay audio stream (its audioType and RTP payload type) to a car audio channel. */
object AudioChannelMapper {
    data class Mapping(val channel: AudioChannel)

    fun map(audioType: String, payloadType: Int, mode: AudioChannelMappingMode): Mapping =
        Mapping(
            when (audioType.lowercase()) {
                "telephony" -> AudioChannel.CALL
                "speechrecognition" -> AudioChannel.VOICE
                "alert" -> if (mode == AudioChannelMappingMode.MOBILE_COMPATIBLE) AudioChannel.NAVIGATION else AudioChannel.ALERT
                "media" -> AudioChannel.MEDIA
                // The default stream carries music only as buffered main audio (payload 103).
                else -> if (payloadType == 103) AudioChannel.MEDIA else AudioChannel.NAVIGATION
            },
        )
}

enum class AmbientMusicTarget { RESTORE_OEM, LOWEST, STATIC, FOLLOW_PLAYBACK }

enum class AmbientIdleBehavior { OFF, STEADY, CAR }

object AmbientMusicSettings {
    data class Values(
        val enabled: Boolean,
        val area: Int,
        val brightness: Int,
        val music: Boolean,
        val idle: AmbientIdleBehavior,
    )
}

/** The car's 31 ambient colours, spread evenly over the hue circle. */
object AmbientAlbumPalette {
    fun previewRgb(index: Int): Int =
        Color.HSVToColor(floatArrayOf((index.coerceIn(1, 31) - 1) * 360f / 31f, 1f, 1f))
}
