/*
 * Decides how ambient lighting reacts to music: acceptsAudio keeps only streams that map to the
 * media channel, and target turns settings and playback state into a lighting target, with the
 * branches checked in a fixed priority order.
 */
package com.evvelin.xcertplay.media

object AmbientMusicActivityPolicy {
    const val RESTORE_AFTER_MILLIS = 15_000L

    fun acceptsAudio(audioType: String, payloadType: Int): Boolean {
        return AudioChannelMapper.map(
            audioType,
            payloadType,
            AudioChannelMappingMode.MOBILE_COMPATIBLE,
        ).channel == AudioChannel.MEDIA
    }

    fun target(
        enabled: Boolean,
        music: Boolean,
        brightness: Int,
        rendererActive: Boolean,
        playing: Boolean,
        idle: AmbientIdleBehavior = AmbientIdleBehavior.OFF,
        idleMillis: Long = 0L,
    ): AmbientMusicTarget {
        val quiet = !rendererActive || !playing
        return when {
            !enabled -> AmbientMusicTarget.RESTORE_OEM
            // Quiet car idle hands control back only after RESTORE_AFTER_MILLIS; at 14 999 ms it
            // falls through to the brightness and quiet checks.
            quiet &&
                idle == AmbientIdleBehavior.CAR &&
                idleMillis >= RESTORE_AFTER_MILLIS -> AmbientMusicTarget.RESTORE_OEM
            brightness <= 0 -> AmbientMusicTarget.LOWEST
            quiet -> if (idle == AmbientIdleBehavior.OFF) {
                AmbientMusicTarget.LOWEST
            } else {
                AmbientMusicTarget.STATIC
            }
            !music -> AmbientMusicTarget.STATIC
            else -> AmbientMusicTarget.FOLLOW_PLAYBACK
        }
    }
}
