/*
 * Draws a music player screen for a cluster display: an artwork background, a square cover that
 * cross-fades on change, title, artist, album, a progress bar with times, and optionally a speed
 * figure and a vehicle readout. Attaching subscribes to player settings, background settings and
 * music state, and refresh then starts or stops the speed and vehicle subscriptions to match
 * settings and visibility. Reader callbacks are posted to the main handler and checked against a
 * generation token, so values from a stopped subscription are dropped. Each onDraw schedules the
 * next frame itself, and detaching stops every subscription and clears all pending posts.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View

import com.evvelin.xcertplay.airplay.ClusterBackgroundSettings
import com.evvelin.xcertplay.airplay.ClusterPlayerSettings
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.hud.BydClusterSpeedReader
import com.evvelin.xcertplay.hud.BydClusterVehicleReader
import com.evvelin.xcertplay.hud.ClusterVehicleReading

import java.text.NumberFormat
import java.util.Locale

/**
 * Each observe function takes a change callback and returns a function that stops the
 * subscription; passing other functions replaces the default readers.
 */
class ClusterPlayerView(
    context: Context,
    private val observeVehicle: (((ClusterVehicleReading) -> Unit) -> (() -> Unit)) =
        { changed -> BydClusterVehicleReader.observe(context, changed) },
    private val observeSpeed: (((Int?) -> Unit) -> (() -> Unit)) =
        { changed -> BydClusterSpeedReader.observe(context, changed) }
) : View(context), ClusterOutputVisibility {
    // Reader callbacks are moved onto the main thread through this handler, and detaching drops
    // everything still queued on it.
    private val main = Handler(Looper.getMainLooper())
    // A null stop handle means not subscribed; refresh relies on that to avoid starting a second
    // speed or vehicle subscription.
    private var stopSettings: (() -> Unit)? = null
    private var stopMotion: (() -> Unit)? = null
    private var stopState: (() -> Unit)? = null
    private var stopSpeed: (() -> Unit)? = null
    private var stopVehicle: (() -> Unit)? = null
    private var motion = false
    private var fit = true
    private var showSpeed = true
    private var showVehicle = false
    private var outputVisible = true
    private var numbers: NumberFormat? = null
    private var numberLocale: Locale? = null
    private var speedKmh: Int? = null
    private var vehicle = ClusterVehicleReading()
    // Tokens that let callbacks from an already stopped subscription be ignored.
    private var generation = 0
    private var vehicleGeneration = 0
    // Last music state seen, compared with each new one to decide whether a redraw is needed.
    private var snapshot = ClusterMusicState.Snapshot()
    private val background = ClusterArtworkBackground()
    private var cover: Bitmap? = null
    private var previousCover: Bitmap? = null
    private var coverChangedAt = 0L
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val clip = Path()
    private val artworkRect = RectF()
    private val artworkSource = Rect()
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = text.typeface
        color = Color.WHITE
    }
    // Inputs of the last title layout; a change in any of them forces the title to be laid out and
    // fitted again.
    private var cachedTitleText = ""
    private var cachedTitleWidth = -1
    private var cachedBase = -1f
    private var cachedTitleY = -1f
    private var cachedBarY = -1f
    private var cachedTitle: StaticLayout? = null
    // Title size and top after shrinking, reused on frames that hit the cache.
    private var fittedBase = 0f
    private var fittedTop = 0f
    // Inputs of the last footer layout, compared the same way as the title cache.
    private var cachedFooterValue = ""
    private var cachedFooterWidth = -1
    private var cachedFooterSize = -1f
    private var cachedFooter: StaticLayout? = null
    private val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = text.typeface
        color = Color.argb(230, 255, 255, 255)
    }
    // Clears the speed when no reading has arrived for 2 seconds, so a stale value is shown as a
    // dash.
    private val expireSpeed = Runnable {
        speedKmh = null
        invalidate()
    }
    // Clears the vehicle reading after 3 seconds without an update.
    private val expireVehicle = Runnable {
        vehicle = ClusterVehicleReading()
        invalidate()
    }
    // Posted either with postOnAnimation or through the main handler, so every cancel removes it
    // from both queues.
    private val frame = Runnable(::invalidate)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stopSettings = ClusterPlayerSettings.observe(context) { refresh() }
        stopMotion = ClusterBackgroundSettings.observe(context) { refresh() }
        // Runs for each new music state; the cover swap happens even when no redraw is requested.
        stopState = ClusterMusicState.observe { next ->
            val now = SystemClock.elapsedRealtime()
            // Skip redraws when only the playback position drifted slightly.
            val redraw = snapshot.artwork !== next.artwork ||
                snapshot.info.title != next.info.title ||
                snapshot.info.artist != next.info.artist ||
                snapshot.info.album != next.info.album ||
                snapshot.info.playing != next.info.playing ||
                snapshot.info.durationMillis != next.info.durationMillis ||
                kotlin.math.abs((elapsed(snapshot, now) ?: 0L) - (elapsed(next, now) ?: 0L)) > 1_500L
            snapshot = next
            // Recycled bitmaps are never kept, and a null new cover also drops the previous one so
            // nothing fades out.
            if (cover !== next.artwork) {
                val at = SystemClock.elapsedRealtime()
                previousCover = cover?.takeIf { !it.isRecycled }
                cover = next.artwork?.takeIf { !it.isRecycled }
                if (cover == null) previousCover = null
                // Without a previous cover the cross-fade is treated as already finished.
                coverChangedAt = if (previousCover == null) at - 400L else at
                background.setArtwork(cover, at)
            }
            if (redraw) invalidate()
        }
        refresh()
    }

    // Pending frames are cancelled; onDraw posts a new one only while the output is visible.
    override fun setOutputVisible(visible: Boolean) {
        outputVisible = visible
        main.removeCallbacks(frame)
        removeCallbacks(frame)
        invalidate()
    }

    // Reads all settings, sets visibility, then brings the speed and vehicle subscriptions into
    // line: stopped when disabled, hidden or switched off, started only when none is running.
    private fun refresh() {
        motion = ClusterBackgroundSettings.motion(context)
        fit = ClusterPlayerSettings.fitVisible(context)
        showSpeed = ClusterPlayerSettings.speed(context)
        showVehicle = ClusterPlayerSettings.vehicle(context)
        val enabled = ClusterPlayerSettings.enabled(context)
        // A change here can call onVisibilityChanged and run refresh again; the null checks on the
        // stop handles keep that from subscribing twice.
        visibility = if (enabled) VISIBLE else GONE
        if (!enabled || !isShown || windowVisibility != VISIBLE || !ClusterPlayerSettings.speed(context)) {
            // Bumping the token makes callbacks already posted by the old subscription return
            // without effect.
            generation++
            stopSpeed?.invoke()
            stopSpeed = null
            speedKmh = null
            main.removeCallbacks(expireSpeed)
        } else if (stopSpeed == null) {
            generation++
            val token = generation
            stopSpeed = observeSpeed { kmh ->
                val at = SystemClock.elapsedRealtime()
                main.post {
                    if (generation != token || !isAttachedToWindow) return@post
                    // Values outside 0..300 or delivered 2 seconds or more after arrival become
                    // null, e.g. 350 shows as a dash, yet the expiry is still pushed back.
                    speedKmh = kmh?.takeIf { it in 0..300 && SystemClock.elapsedRealtime() - at < 2_000L }
                    main.removeCallbacks(expireSpeed)
                    main.postDelayed(expireSpeed, 2_000L)
                    invalidate()
                }
            }
        }
        if (!enabled || !isShown || windowVisibility != VISIBLE || !ClusterPlayerSettings.vehicle(context)) {
            vehicleGeneration++
            stopVehicle?.invoke()
            stopVehicle = null
            vehicle = ClusterVehicleReading()
            main.removeCallbacks(expireVehicle)
        } else if (stopVehicle == null) {
            vehicleGeneration++
            val token = vehicleGeneration
            stopVehicle = observeVehicle { reading ->
                main.post {
                    if (vehicleGeneration != token || !isAttachedToWindow) return@post
                    // Stored as returned by fresh at delivery time; onDraw calls fresh again with
                    // the frame time.
                    vehicle = reading.fresh(SystemClock.elapsedRealtime())
                    main.removeCallbacks(expireVehicle)
                    main.postDelayed(expireVehicle, 3_000L)
                    invalidate()
                }
            }
        }
        invalidate()
    }

    // Tokens are bumped before stopping, so posts already queued from the readers are ignored,
    // then all state is reset so a later attach starts clean.
    override fun onDetachedFromWindow() {
        vehicleGeneration++
        stopVehicle?.invoke()
        stopVehicle = null
        vehicle = ClusterVehicleReading()
        generation++
        stopSpeed?.invoke()
        stopSpeed = null
        stopState?.invoke()
        stopState = null
        stopSettings?.invoke()
        stopSettings = null
        stopMotion?.invoke()
        stopMotion = null
        // Also removes the speed and vehicle expiry runnables.
        main.removeCallbacksAndMessages(null)
        removeCallbacks(frame)
        speedKmh = null
        cover = null
        previousCover = null
        snapshot = ClusterMusicState.Snapshot()
        super.onDetachedFromWindow()
    }

    // Runs refresh so subscriptions stop while hidden and resume when shown.
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isAttachedToWindow) {
            main.removeCallbacks(frame)
            removeCallbacks(frame)
            refresh()
        }
    }

    // Same handling as onVisibilityChanged, for the window becoming hidden or shown.
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (isAttachedToWindow) {
            main.removeCallbacks(frame)
            removeCallbacks(frame)
            refresh()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val w = width.toFloat()
        val h = height.toFloat()
        val now = SystemClock.elapsedRealtime()
        background.draw(canvas, w, h, now, motion)
        // With fit on, content uses the band from 18% to 76% of the height; at h = 720 that is
        // 129.6 to 547.2, so ch = 417.6.
        val contentTop = if (fit) h * 0.18f else 0f
        val contentBottom = if (fit) h * 0.76f else h
        val contentSave = canvas.save()
        canvas.clipRect(0f, contentTop, w, contentBottom)
        canvas.translate(0f, contentTop)
        val ch = contentBottom - contentTop
        // Narrow areas stack the cover above the text; at w = 1280 and ch = 417.6 the ratio is
        // about 3.07, so they sit side by side.
        val stacked = w / ch < 1.65f
        // Side by side in that example: size = min(350.8, 345.6) = 345.6, x = 96, y = (417.6 -
        // 345.6) / 2 = 36.
        val size = if (stacked) minOf(w * 0.64f, ch * 0.30f) else minOf(ch * 0.84f, w * 0.27f)
        val x = if (stacked) (w - size) / 2f else w * 0.075f
        val y = if (stacked) ch * 0.22f else (ch - size) / 2f
        artworkRect.set(x, y, x + size, y + size)
        clip.reset()
        clip.addRoundRect(artworkRect, size * 0.045f, size * 0.045f, Path.Direction.CW)
        val art = canvas.save()
        canvas.clipPath(clip)
        val artwork = cover?.takeIf { !it.isRecycled }
        val coverProgress = ClusterMusicView.progress(now, coverChangedAt)
        if (artwork != null) {
            val oldCover = previousCover?.takeIf { !it.isRecycled }
            // The old cover is drawn fully opaque underneath while the new one fades in over it
            // with alpha 255 times progress.
            if (oldCover != null && coverProgress < 1f) drawCover(canvas, artworkRect, oldCover, 255)
            drawCover(
                canvas,
                artworkRect,
                artwork,
                if (oldCover == null) 255 else (255 * coverProgress).toInt()
            )
            paint.alpha = 255
            // Once the fade is done the old bitmap is no longer referenced.
            if (coverProgress >= 1f) previousCover = null
        } else {
            // With no cover, a faint square with a note symbol stands in.
            paint.color = Color.argb(35, 255, 255, 255)
            canvas.drawRect(artworkRect, paint)
            text.textAlign = Paint.Align.CENTER
            text.textSize = size * 0.40f
            text.color = Color.WHITE
            canvas.drawText("♫", artworkRect.centerX(), artworkRect.centerY() + size * 0.14f, text)
        }
        canvas.restoreToCount(art)
        text.textAlign = Paint.Align.LEFT
        val textX = if (stacked) w * 0.08f else artworkRect.right + w * 0.055f
        val textWidth = (w * 0.93f - textX).coerceAtLeast(1f)
        text.textSize = minOf(ch * 0.20f, w * 0.17f)
        // Leaves room for three digits at the speed text size, so the info lines stop short of the
        // speed figure.
        val speedLeft = w * 0.91f - text.measureText("888")
        val infoWidth = if (showSpeed && !stacked) {
            (minOf(w * 0.93f, speedLeft - w * 0.025f) - textX).coerceAtLeast(1f)
        } else textWidth
        // Follows the user font scale but only between 1 and 1.5.
        val textScale = resources.configuration.fontScale.coerceIn(1f, 1.5f)
        var base = minOf((if (stacked) 0.07f else 0.16f) * ch, textWidth * 0.085f) * textScale
        base = base.coerceAtMost(ch * 0.18f)
        val small = minOf(h * 0.033f * textScale, ch * 0.063f)
        // The bar moves up when the vehicle readout needs room below it.
        val barY = if (stacked) {
            ch * if (showVehicle) 0.80f else 0.84f
        } else {
            artworkRect.bottom - small * 2.15f - if (showVehicle) ch * 0.045f else 0f
        }
        val textBottom = if (stacked) ch * 0.61f else ch * 0.30f
        text.textSize = base
        text.color = Color.WHITE
        val title = snapshot.info.title ?: context.getString(R.string.settings_cluster_player_idle)
        val titleWidthInt = infoWidth.toInt().coerceAtLeast(1)
        // Compares the unshrunk base, so a steady frame keeps hitting the cache even after fitting
        // shrank the size.
        if (cachedTitle == null || title != cachedTitleText || titleWidthInt != cachedTitleWidth ||
            base != cachedBase || textBottom != cachedTitleY || barY != cachedBarY
        ) {
            cachedTitleText = title
            cachedTitleWidth = titleWidthInt
            cachedBase = base
            cachedTitleY = textBottom
            cachedBarY = barY
            titlePaint.textSize = base
            var laid = buildTitle(title, titleWidthInt)
            // The ascent is negative, so the title's top sits above textBottom by the font's
            // ascent.
            var baseline = textBottom + titlePaint.fontMetrics.ascent
            // Shrink the title until it and the lines below it fit above the progress bar.
            repeat(10) {
                // Needs room for the title plus about 1.42 times base for artist and album, ending
                // 2.5% of ch above the bar; ten 10% steps can shrink the size to about 0.349 of
                // its start.
                if (laid.height + baseline + base * 1.42f > barY - ch * 0.025f) {
                    base *= 0.90f
                    titlePaint.textSize = base
                    laid = buildTitle(title, titleWidthInt)
                    baseline = textBottom + titlePaint.fontMetrics.ascent
                }
            }
            cachedTitle = laid
            fittedBase = base
            fittedTop = baseline
        }
        val fitted = fittedBase
        val baseline = fittedTop
        // Never null here, since the block above sets it whenever it was null.
        val laid = cachedTitle!!
        val titleState = canvas.save()
        canvas.translate(textX, baseline)
        laid.draw(canvas)
        canvas.restoreToCount(titleState)
        // Artist and album are placed relative to the fitted size, not the starting one.
        var lineY = baseline + laid.height + fitted * 0.68f
        line(canvas, snapshot.info.artist ?: "", textX, lineY, infoWidth, fitted * 0.53f, 235)
        lineY += fitted * 0.61f
        line(canvas, snapshot.info.album ?: "", textX, lineY, infoWidth, fitted * 0.43f, 205)
        // At least 3 pixels tall so the bar stays visible on short screens.
        val barHeight = maxOf(3f, h * 0.008f)
        paint.color = Color.argb(65, 255, 255, 255)
        canvas.drawRoundRect(textX, barY, textX + textWidth, barY + barHeight, barHeight, barHeight, paint)
        // A zero or negative duration counts as unknown, leaving only the empty track.
        val duration = snapshot.info.durationMillis?.takeIf { it > 0L }
        val elapsed = elapsed(snapshot, now)
        if (duration != null && elapsed != null) {
            paint.color = Color.WHITE
            // For example, 90,000 ms of 240,000 ms fills 0.375 of the width.
            val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
            canvas.drawRoundRect(
                textX,
                barY,
                textX + textWidth * progress,
                barY + barHeight,
                barHeight,
                barHeight,
                paint
            )
        }
        // Elapsed time is ellipsized into the left half; the duration is right aligned at the
        // bar's end.
        line(canvas, formatTime(elapsed), textX, barY + small * 1.9f, textWidth / 2f, small, 225)
        text.textAlign = Paint.Align.RIGHT
        text.textSize = small
        canvas.drawText(formatTime(duration), textX + textWidth, barY + small * 1.9f, text)
        if (showSpeed) {
            text.textAlign = Paint.Align.RIGHT
            text.color = Color.WHITE
            text.textSize = minOf(ch * 0.20f, w * 0.17f)
            // A missing or expired speed is drawn as a dash.
            canvas.drawText(speedKmh?.toString() ?: "—", w * 0.91f, ch * 0.23f, text)
            text.textSize = minOf(ch * 0.05f, w * 0.05f)
            canvas.drawText("km/h", w * 0.91f, ch * 0.30f, text)
        }
        if (showVehicle) {
            val reading = vehicle.fresh(now)
            val locale = resources.configuration.locales[0]
            // The integer formatter is rebuilt only when the first configured locale changes.
            if (numberLocale != locale) {
                numberLocale = locale
                numbers = NumberFormat.getIntegerInstance(locale)
            }
            val formatter = numbers!!
            val percent =
                reading.batteryPercent?.let { "${formatter.format(kotlin.math.round(it))}%" } ?: "—"
            val range = reading.rangeKm?.let { "${formatter.format(it)} km" } ?: "—"
            val value = context.getString(R.string.cluster_player_vehicle_readout, reading.gear ?: "—", percent, range)
            val size = minOf(h * 0.034f * textScale, w * 0.033f)
            val maxWidth = (w * 0.85f).toInt().coerceAtLeast(1)
            if (cachedFooter == null || value != cachedFooterValue || maxWidth != cachedFooterWidth ||
                size != cachedFooterSize
            ) {
                cachedFooterValue = value
                cachedFooterWidth = maxWidth
                cachedFooterSize = size
                footerPaint.textSize = size
                var layout = buildFooter(value, maxWidth)
                // If two lines exceed 9.5% of ch, the text size is scaled by that ratio once and
                // laid out again.
                if (layout.height > ch * 0.095f) {
                    footerPaint.textSize *= ch * 0.095f / layout.height
                    layout = buildFooter(value, maxWidth)
                }
                cachedFooter = layout
            }
            val layout = cachedFooter!!
            val footerState = canvas.save()
            canvas.translate(w * 0.075f, ch * 0.90f)
            layout.draw(canvas)
            canvas.restoreToCount(footerState)
        }
        canvas.restoreToCount(contentSave)
        // Both queues are cleared first, so at most one frame is pending.
        main.removeCallbacks(frame)
        removeCallbacks(frame)
        if (outputVisible && isShown && windowVisibility == VISIBLE) {
            // Animation frames run during a cover or background fade; otherwise a playing track
            // ticks every 50 ms with motion on or every second without it.
            if (coverProgress < 1f || background.isTransitioning(now)) postOnAnimation(frame)
            else if (snapshot.info.playing) main.postDelayed(frame, if (motion) 50L else 1_000L)
        }
    }

    // Crops the centered square; a 1200 by 800 image uses source (200, 0, 1000, 800).
    private fun drawCover(canvas: Canvas, target: RectF, image: Bitmap, opacity: Int) {
        val crop = minOf(image.width, image.height)
        artworkSource.set(
            (image.width - crop) / 2,
            (image.height - crop) / 2,
            (image.width + crop) / 2,
            (image.height + crop) / 2
        )
        paint.color = Color.WHITE
        paint.alpha = opacity
        canvas.drawBitmap(image, artworkSource, target, paint)
    }

    // Uses titlePaint, so its text size must be set before calling; at most two lines, ellipsized
    // at the end.
    private fun buildTitle(value: String, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(value, 0, value.length, titlePaint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setMaxLines(2)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false)
            .setLineSpacing(0f, 1.02f)
            .build()

    // Uses footerPaint with the same two-line, end-ellipsized layout as the title.
    private fun buildFooter(value: String, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(value, 0, value.length, footerPaint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setMaxLines(2)
            .setIncludePad(false)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()

    // Draws one ellipsized line with the shared text paint, overwriting its alignment, size and
    // color, so later drawing must set them again.
    private fun line(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        width: Float,
        size: Float,
        alpha: Int
    ) {
        text.textAlign = Paint.Align.LEFT
        text.textSize = size
        text.color = Color.argb(alpha, 255, 255, 255)
        canvas.drawText(
            TextUtils.ellipsize(value, text, width, TextUtils.TruncateAt.END).toString(),
            x,
            y,
            text
        )
    }

    companion object {
        internal fun palette(art: Bitmap?): IntArray = ClusterArtworkBackground.palette(art)
        /**
         * Advances the reported position by the time since positionAt while playing, e.g. 60,000
         * ms reported 5,000 ms ago gives 65,000, capped at a positive duration.
         */
        internal fun elapsed(snapshot: ClusterMusicState.Snapshot, now: Long): Long? {
            // A negative reported position counts as 0, and no position yields null.
            val base = snapshot.info.elapsedMillis?.coerceAtLeast(0L) ?: return null
            val advanced = base + if (snapshot.info.playing) (now - snapshot.positionAt).coerceAtLeast(0L) else 0L
            val duration = snapshot.info.durationMillis?.takeIf { it > 0 }
            return if (duration == null) advanced else advanced.coerceAtMost(duration)
        }
        /**
         * Whole seconds as minutes and padded seconds, e.g. 125,400 gives "2:05" and 3,725,000
         * gives "62:05"; null gives "—:—".
         */
        internal fun formatTime(value: Long?): String = value?.let {
            val seconds = it.coerceAtLeast(0L) / 1_000L
            "${seconds / 60L}:${(seconds % 60L).toString().padStart(2, '0')}"
        } ?: "—:—"
    }
}
