package com.evvelin.xcertplay

import android.graphics.Bitmap
import android.graphics.Color

/** A view that can hide its cluster output while it stays laid out. */
interface ClusterOutputVisibility {
    fun setOutputVisible(visible: Boolean)
}

/** Timing and colours shared by the cluster music views. */
object ClusterMusicView {
    private const val FADE_MILLIS = 400L

    /** Fade progress 0..1 of a change made at [changedAt]. */
    fun progress(now: Long, changedAt: Long): Float =
        ((now - changedAt).toFloat() / FADE_MILLIS).coerceIn(0f, 1f)

    /** A frame colour for the cover: its average colour, darkened. */
    fun coverFrameColor(cover: Bitmap): Int {
        val small = Bitmap.createScaledBitmap(cover, 1, 1, true)
        val c = small.getPixel(0, 0)
        if (small !== cover) small.recycle()
        return Color.rgb(Color.red(c) * 3 / 5, Color.green(c) * 3 / 5, Color.blue(c) * 3 / 5)
    }
}

/** Where the player sits on the old cluster layout: the right 45% of a wide panel. */
object LegacyClusterLayout {
    data class Plan(val left: Int, val top: Int, val width: Int, val height: Int)

    fun plan(width: Int, height: Int): Plan? {
        if (width <= 0 || height <= 0 || width < height) return null
        val playerWidth = width * 45 / 100
        return Plan(width - playerWidth, 0, playerWidth, height)
    }
}

/** The DiLink 5.1 cluster's map area. */
object DiLink51ClusterLayout {
    data class Plan(val left: Int, val top: Int, val width: Int, val height: Int, val fullMap: Boolean)
}

/** What to do with a cluster projection left from an earlier run. */
enum class StaleProjectionAction { NONE, FORGET, HAND_BACK }

object WheelZoomSettings {
    enum class Role { MODE, ZOOM_IN, ZOOM_OUT, JOYSTICK, PREVIOUS, NEXT, SELECT, SIRI, MEDIA_PLAY_PAUSE }
}

/** Keeps phone and network identities out of diagnostic lines. */
object DiagnosticRedactor {
    private val mac = Regex("(?i)\\b([0-9a-f]{2}[:-]){5}[0-9a-f]{2}\\b")
    private val ipv4 = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b")

    /** The line with addresses masked; null for a line that is only an address. */
    fun redact(line: String): String? {
        val out = line.replace(mac, "xx:xx:xx:xx:xx:xx").replace(ipv4, "x.x.x.x")
        return out.takeUnless { it.isBlank() || it == "xx:xx:xx:xx:xx:xx" || it == "x.x.x.x" }
    }
}

/** The display a background session renders to. */
data class CarPlaySessionDisplay(val displayId: Int, val densityDpi: Int)

enum class CarPlayVideoSurfaceMode { TEXTURE, SURFACE }

data class VideoDecoderInfo(val name: String, val types: Iterable<String>)

/** Night mode follows a light sensor through one of these. */
object CarPlayNightModeController {
    interface LightSource {
        val available: Boolean
        fun start(onLux: (Float) -> Unit): Boolean
        fun stop()
    }
}

/** Media keys from outside the CarPlay screen (vendor wheel-key services) to the phone. */
object CarPlayMediaKeys {
    /** Sends CarPlay media button [command] (3 play/pause, 4 next, 5 previous). */
    fun onExternalMediaKey(command: Int): Boolean =
        CarPlayBackgroundSession.snapshot()?.controller?.sendMediaButton(command) == true

    fun onExternalSiriKey(): Boolean = CarPlayHostIntegration.requestSiri()
}
