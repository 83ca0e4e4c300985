package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.media.LiveVideoCounters
import com.evvelin.xcertplay.media.LiveVideoMeter
import com.evvelin.xcertplay.media.LiveVideoReading

/**
 * The live video stream's status line: shown FPS, streamed FPS, and decode latency.
 *
 * The overlay owns the [TextView] it draws, the rolling [LiveVideoMeter], the [Handler] post and
 * the density math; the caller supplies the frame [counters] and starts/stops it.
 *
 * Main-thread only: [start]/[stop] (and everything they drive) run on the same handler, so no
 * synchronization is needed.
 */
class FpsCounterOverlay(
    context: Context,
    private val handler: Handler,
    private val counters: () -> LiveVideoCounters,
) {

    private val meter = LiveVideoMeter()
    private val density = context.resources.displayMetrics.density

    /** The status-line label on a translucent dark background. */
    val view: TextView = TextView(context).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textSize = 14f
        setLineSpacing(0f, 1.1f)
        // Padding is 10x6 dp and the corner radius 8 dp, scaled by density to pixels. At density
        // 2.0 the padding is 20x12 px and the radius 16 px.
        setPadding((10 * density).toInt(), (6 * density).toInt(), (10 * density).toInt(), (6 * density).toInt())
        background = GradientDrawable().apply {
            // ARGB with alpha 0x99 (153/255, about 60% opaque), so the video stays partly visible
            // behind the text.
            setColor(0x99000000.toInt())
            cornerRadius = 8 * density
        }
        // A read-only HUD: it must never steal touches from what lies underneath it.
        isClickable = false
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        visibility = View.GONE
    }

    // Re-sample every [INTERVAL_MS] and show the newest reading.
    private val tick = object : Runnable {
        override fun run() {
            // System.nanoTime is monotonic, so a wall-clock change cannot distort the rates the
            // meter derives.
            show(meter.update(counters(), System.nanoTime()))
            // The tick reposts itself. The loop runs until stop() or start() removes it from the
            // handler.
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    /** Begin sampling on the next tick and make the label visible, showing a waiting state first. */
    fun start() {
        // Drop any pending tick first, so a second start() without stop() cannot run two loops at
        // once.
        handler.removeCallbacks(tick)
        meter.reset() // a fresh stream must not average against a previous one's counters
        // Set the waiting text before the label becomes visible, so a previous stream's last
        // reading never flashes up.
        show(null)
        view.visibility = View.VISIBLE
        handler.post(tick)
    }

    /** Stop sampling and hide the label. */
    fun stop() {
        // The meter is left as is; start() resets it before it is read again.
        handler.removeCallbacks(tick)
        view.visibility = View.GONE
    }

    /** A null [reading] shows the waiting state. */
    private fun show(reading: LiveVideoReading?) {
        val ctx = view.context
        if (reading == null) {
            view.text = ctx.getString(R.string.fps_counter_waiting)
            view.setTextColor(Color.WHITE)
            return
        }
        // A negative decodeMillis means there is no latency sample yet, so a placeholder is shown
        // instead of a number.
        val decode = if (reading.decodeMillis >= 0) {
            ctx.getString(R.string.fps_counter_millis, reading.decodeMillis)
        } else {
            ctx.getString(R.string.fps_counter_no_value)
        }
        view.text = ctx.getString(
            R.string.fps_counter_text,
            reading.shownFps,
            reading.receivedFps,
            decode,
        )
        view.setTextColor(fpsCounterColor(reading.shownFps))
    }

    private companion object {
        /** How often the readout re-samples while the stream is live. */
        const val INTERVAL_MS = 500L
    }
}

/**
 * Palette for the FPS readout: green at 50fps and above, amber at 30 and above, red below.
 */
fun fpsCounterColor(shownFps: Int): Int = when {
    shownFps >= 50 -> 0xFF4CD964.toInt() // green
    shownFps >= 30 -> 0xFFFFCC00.toInt() // amber
    else -> 0xFFFF3B30.toInt() // red
}
