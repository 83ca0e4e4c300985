package com.evvelin.xcertplay.airplay

import android.view.KeyEvent
import java.net.InetAddress

/** What the receiver offers the phone in the session setup. */
data class AirPlayConfig(
    val main: AirPlayDisplayConfig,
    val cluster: AirPlayDisplayConfig? = null,
    val hevc: Boolean = false,
    val videoInCar: Boolean = false,
    val bufferedAudioOutputEnabled: Boolean = false,
)

/** Edge insets in stream pixels. */
data class DisplayInsets(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** One screen stream offered to the phone. */
data class AirPlayDisplayConfig(
    val width: Int,
    val height: Int,
    val insets: DisplayInsets = DisplayInsets(0, 0, 0, 0),
    val useIphoneCornerMask: Boolean = false,
    val markerXPercent: Int? = null,
    val markerYPercent: Int? = null,
)

/** A safe area in mirror pixels. */
data class SafeAreaRect(val left: Int, val top: Int, val width: Int, val height: Int)

object AirPlaySafeArea {
    /** Maps a safe area drawn on the mirror to insets of the target stream. */
    fun toInsets(safeArea: SafeAreaRect, mirrorWidth: Int, mirrorHeight: Int, targetWidth: Int, targetHeight: Int): DisplayInsets {
        val sx = targetWidth.toFloat() / mirrorWidth
        val sy = targetHeight.toFloat() / mirrorHeight
        val left = (safeArea.left * sx).toInt().coerceIn(0, targetWidth)
        val top = (safeArea.top * sy).toInt().coerceIn(0, targetHeight)
        val right = (targetWidth - (safeArea.left + safeArea.width) * sx).toInt().coerceIn(0, targetWidth - left)
        val bottom = (targetHeight - (safeArea.top + safeArea.height) * sy).toInt().coerceIn(0, targetHeight - top)
        return DisplayInsets(left, top, right, bottom)
    }
}

/** The instrument-cluster stream. */
object CarPlayClusterDisplay {
    enum class Content { MAP, INSTRUMENTS }

    /** [scalePercent] of the panel, offset by [offsetX]/[offsetY] pixels; the rest is inset. */
    fun config(
        width: Int,
        height: Int,
        scalePercent: Int,
        offsetX: Int,
        offsetY: Int,
        content: Content,
        markerXPercent: Int?,
        markerYPercent: Int?,
    ): AirPlayDisplayConfig {
        val shownWidth = width * scalePercent / 100
        val shownHeight = height * scalePercent / 100
        return AirPlayDisplayConfig(
            width,
            height,
            DisplayInsets(offsetX, offsetY, width - shownWidth - offsetX, height - shownHeight - offsetY),
            markerXPercent = markerXPercent.takeIf { content == Content.MAP },
            markerYPercent = markerYPercent.takeIf { content == Content.MAP },
        )
    }
}

/** One touch contact as sent to the phone. */
data class AirPlayContact(val id: Int, val down: Boolean, val x: Float, val y: Float)

/** What the phone tells about itself. */
data class AirPlayDeviceInfo(val name: String, val model: String? = null)

/** A TCP connection the receiver accepted. */
data class AirPlayTcpAccepted(val peer: InetAddress, val localPort: Int)

enum class VideoCodec { H264, HEVC }

data class AudioStreamId(val type: Int, val streamId: Long)

/** An audio stream's format (not android.media.AudioFormat). */
data class AudioFormat(val sampleRate: Int, val channels: Int, val compression: String)

data class MicrophoneConfig(val sampleRate: Int, val channels: Int, val opus: Boolean)

/** CarPlay media button numbers for Android media keys. */
object CarPlayMediaButton {
    val longPressSeekKeys = LongPressSeekKeys(KeyEvent::keyCodeFromString, KeyEvent::keyCodeToString)

    fun forKeyCode(keyCode: Int, experimentalDiLink3Keys: Boolean): Int? = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY -> 1
        KeyEvent.KEYCODE_MEDIA_PAUSE -> 2
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> 3
        KeyEvent.KEYCODE_MEDIA_NEXT -> 4
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> 5
        KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> if (experimentalDiLink3Keys) 4 else null
        KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> if (experimentalDiLink3Keys) 5 else null
        else -> null
    }
}

/** The cluster speedometer's album-art background switches (prefs "xcertplay_airplay"). */
object ClusterSpeedometerArtworkSettings {
    private fun prefs(context: android.content.Context) =
        context.getSharedPreferences("xcertplay_airplay", android.content.Context.MODE_PRIVATE)

    fun enabled(context: android.content.Context): Boolean = prefs(context).getBoolean("cluster_speedometer_artwork", false)

    fun motion(context: android.content.Context): Boolean = prefs(context).getBoolean("cluster_speedometer_artwork_motion", true)
}

/** The turn card on the cluster: centred at x/y percent, its height [sizePercent] of a third of the panel. */
object ClusterTurnCardOverlay {
    data class Card(val left: Int, val top: Int, val width: Int, val height: Int)

    fun card(panelWidth: Int, panelHeight: Int, xPercent: Int, yPercent: Int, sizePercent: Int): Card {
        val height = (panelHeight / 3f * sizePercent / 100f).toInt().coerceIn(1, panelHeight)
        val width = (height * 2.64f).toInt().coerceAtMost(panelWidth)
        val left = (panelWidth * xPercent / 100 - width / 2).coerceIn(0, panelWidth - width)
        val top = (panelHeight * yPercent / 100 - height / 2).coerceIn(0, panelHeight - height)
        return Card(left, top, width, height)
    }
}
