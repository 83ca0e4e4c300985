/*
 * Draws a rounded card with the current speed in km/h, placed, sized and faded according to stored
 * settings, and backed by either album artwork or an album-derived color. Attaching to a window
 * subscribes to two settings sources, and each change runs applySettings. That method re-reads the
 * layout and color options, then starts or stops the speed feed and the music-state feed. Speed
 * readings are posted to the main thread and expire two seconds after the last one, which hides
 * the view. onDraw blends the background color and artwork fade over time, and schedules its next
 * frame only while a transition runs or motion artwork is playing on a visible output.
 */
package com.evvelin.xcertplay

import android.animation.ArgbEvaluator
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
import android.view.View
import androidx.core.graphics.ColorUtils
import com.evvelin.xcertplay.airplay.ClusterPlayerSettings
import com.evvelin.xcertplay.airplay.ClusterSpeedometerArtworkSettings
import com.evvelin.xcertplay.airplay.ClusterSpeedometerOverlay
import com.evvelin.xcertplay.hud.BydClusterSpeedReader

/**
 * observeSpeed takes a callback for new readings and returns a function that ends the
 * subscription. By default it reads from BydClusterSpeedReader, and a different observer can be
 * passed in.
 */
class ClusterSpeedometerView(
    context: Context,
    private val observeSpeed: (((Int?) -> Unit) -> () -> Unit) = { changed ->
        BydClusterSpeedReader.observe(context, changed)
    }
) : View(context), ClusterOutputVisibility {
    private var speedKmh: Int? = null
    private var xPercent = ClusterSpeedometerOverlay.DEFAULT_X_PERCENT
    private var yPercent = ClusterSpeedometerOverlay.DEFAULT_Y_PERCENT
    private var sizePercent = ClusterSpeedometerOverlay.DEFAULT_SIZE_PERCENT
    private var opacityPercent = ClusterSpeedometerOverlay.DEFAULT_OPACITY_PERCENT
    private var stopObservingSpeed: (() -> Unit)? = null
    // Bumped on each new speed subscription and in stopSpeed. A posted reading is applied only if
    // the generation it captured still matches, so readings queued before a stop are dropped.
    private var readingGeneration = 0
    private var stopPlayerSettings: (() -> Unit)? = null
    private var stopObservingSettings: (() -> Unit)? = null
    private var stopObservingArtwork: (() -> Unit)? = null
    private var animatedBackground = false
    private var useAlbumColor = false
    private var albumArtwork: Bitmap? = null
    private var albumColor: Int? = null
    private var playing = false
    private var outputVisible = true
    private var motion = false
    // Fade state for the artwork: the amount at the last change, the amount being faded toward (0
    // or 1), and when that change happened.
    private var artworkFrom = 0f
    private var artworkTarget = 0f
    private var artworkChangedAt = 0L

    // Linear blend by ClusterMusicView.progress since the last change. For example, from 0.4
    // toward 1 at progress 0.5 gives 0.7.
    private fun artworkAmount(now: Long): Float =
        artworkFrom + (artworkTarget - artworkFrom) * ClusterMusicView.progress(now, artworkChangedAt)

    // A recycled or null bitmap counts as no artwork. The fade restarts only when the target
    // flips, and it starts from the current blended amount, so reversing mid-fade continues
    // smoothly. When artwork is removed, the previous bitmap stays in artworkBackground so it can
    // fade out.
    private fun updateArtwork(artwork: Bitmap?) {
        val now = SystemClock.elapsedRealtime()
        val targetBitmap = artwork?.takeIf { !it.isRecycled }
        val target = if (targetBitmap != null) 1f else 0f
        if (target != artworkTarget) {
            artworkFrom = artworkAmount(now)
            artworkTarget = target
            artworkChangedAt = now
        }
        targetBitmap?.let { artworkBackground.setArtwork(it) }
        invalidate()
    }
    private val artworkBackground = ClusterArtworkBackground(1.25f)
    private val backgroundClip = Path()
    private val motionClock = ClusterArtworkMotionClock()
    private var backgroundChangedAt = 0L
    // Start color of the background blend. It equals the target at first, so no blend runs until
    // updateBackgroundTarget changes the target.
    private var previousBackgroundColor = Color.rgb(12, 14, 18)
    private var targetBackgroundColor = previousBackgroundColor
    private val colorEvaluator = ArgbEvaluator()
    private val main = Handler(Looper.getMainLooper())
    // Posted two seconds after each accepted reading. If no newer reading cancels it, the speed
    // clears and the view goes GONE.
    private val expireSpeed = Runnable { setSpeedKmh(null) }
    // The frame redraw may sit in either the handler queue or the view's animation queue, so every
    // cancel clears both. onDraw then decides afresh whether to post it again.
    private val frame = Runnable { invalidate() }

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val speedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(210, 220, 220, 225)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val rect = RectF()

    // Paints start out matching the default opacity, and the view stays hidden until a non-null
    // speed arrives.
    init {
        applyPalette()
        visibility = GONE
    }

    // Both observers reapply every setting, and the direct call applies the current stored values
    // at once.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stopPlayerSettings = ClusterPlayerSettings.observe(context) {
            applySettings()
        }
        stopObservingSettings = AirPlayPersistence.observeClusterSpeedometer(context) {
            applySettings()
        }
        applySettings()
    }

    // Ends every subscription started here or in applySettings. stopSpeed also clears the speed,
    // which hides the view.
    override fun onDetachedFromWindow() {
        stopPlayerSettings?.invoke()
        stopPlayerSettings = null
        stopObservingSettings?.invoke()
        stopObservingSettings = null
        stopSpeed()
        stopArtwork()
        super.onDetachedFromWindow()
    }

    // A hidden output pauses the motion clock. Clearing pending frames and invalidating lets
    // onDraw decide whether animation should continue.
    override fun setOutputVisible(visible: Boolean) {
        if (!visible) motionClock.pause(SystemClock.elapsedRealtime())
        outputVisible = visible
        main.removeCallbacks(frame)
        removeCallbacks(frame)
        invalidate()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) motionClock.pause(SystemClock.elapsedRealtime())
        if (isAttachedToWindow) {
            main.removeCallbacks(frame)
            removeCallbacks(frame)
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) motionClock.pause(SystemClock.elapsedRealtime())
        if (isAttachedToWindow) {
            main.removeCallbacks(frame)
            removeCallbacks(frame)
        }
    }

    // The speedometer counts as enabled only when its own setting is on and the player settings
    // are off. The music-state feed is needed only for album color or the animated background. The
    // null checks keep repeated calls from subscribing twice.
    private fun applySettings() {
        animatedBackground = ClusterSpeedometerArtworkSettings.enabled(context)
        motion = ClusterSpeedometerArtworkSettings.motion(context)
        if (!animatedBackground || !motion) motionClock.pause(SystemClock.elapsedRealtime())
        main.removeCallbacks(frame)
        removeCallbacks(frame)
        setLayout(
            AirPlayPersistence.loadClusterSpeedometerX(context),
            AirPlayPersistence.loadClusterSpeedometerY(context),
            AirPlayPersistence.loadClusterSpeedometerSize(context)
        )
        setOpacity(AirPlayPersistence.loadClusterSpeedometerOpacity(context))
        useAlbumColor = AirPlayPersistence.loadClusterSpeedometerAlbumColor(context)
        val enabled = AirPlayPersistence.loadClusterSpeedometerEnabled(context) &&
            !ClusterPlayerSettings.enabled(context)
        if (enabled && (useAlbumColor || animatedBackground)) {
            if (stopObservingArtwork == null) {
                // Artwork is compared by reference, so the cover color is recomputed only when a
                // different bitmap object arrives.
                stopObservingArtwork = ClusterMusicState.observe { snapshot ->
                    if (albumArtwork !== snapshot.artwork) {
                        albumArtwork = snapshot.artwork
                        updateArtwork(albumArtwork)
                        albumColor = snapshot.artwork?.takeIf { !it.isRecycled }?.let { ClusterMusicView.coverFrameColor(it) }
                        updateBackgroundTarget()
                    }
                    // A change in playback state clears pending frames and redraws, so onDraw can
                    // start or stop the motion loop.
                    if (playing != snapshot.info.playing) {
                        playing = snapshot.info.playing
                        if (!playing) motionClock.pause(SystemClock.elapsedRealtime())
                        main.removeCallbacks(frame)
                        removeCallbacks(frame)
                        invalidate()
                    }
                }
            }
        } else {
            stopArtwork()
        }
        updateBackgroundTarget()
        invalidate()
        if (!enabled) {
            stopSpeed()
        } else if (stopObservingSpeed == null) {
            // This subscription's generation is captured here, so stopSpeed or a later
            // subscription makes its queued readings obsolete.
            val generation = ++readingGeneration
            stopObservingSpeed = observeSpeed { speed ->
                val receivedAt = SystemClock.elapsedRealtime()
                main.post {
                    if (generation == readingGeneration && isAttachedToWindow) {
                        main.removeCallbacks(expireSpeed)
                        // Readings that waited too long on the main thread are dropped as stale.
                        setSpeedKmh(speed.takeIf { SystemClock.elapsedRealtime() - receivedAt < 2000L })
                        // Restarts the two-second expiry after every reading, including one
                        // dropped as stale.
                        main.postDelayed(expireSpeed, 2000L)
                    }
                }
            }
        }
    }

    fun setLayout(xPercent: Int, yPercent: Int, sizePercent: Int) {
        this.xPercent = xPercent
        this.yPercent = yPercent
        this.sizePercent = sizePercent
        invalidate()
    }

    // The value is clamped to 20..100, so 10 becomes 20 and gives the minimum alpha of 51. An
    // unchanged value skips the palette and redraw.
    fun setOpacity(percent: Int) {
        val clamped = percent.coerceIn(20, 100)
        if (clamped == opacityPercent) return
        opacityPercent = clamped
        applyPalette()
        invalidate()
    }

    // The speed is clamped to 0..300, so 350 shows as 300. A repeated equal value returns early. A
    // non-null speed shows the view and raises it above its siblings; null hides it and pauses
    // motion.
    fun setSpeedKmh(speed: Int?) {
        val clamped = speed?.coerceIn(0, 300)
        if (clamped == speedKmh) return
        speedKmh = clamped
        visibility = if (clamped == null) GONE else VISIBLE
        if (clamped == null) motionClock.pause(SystemClock.elapsedRealtime())
        if (clamped != null) bringToFront()
        invalidate()
    }

    // removeCallbacksAndMessages(null) drops everything this handler queued: expiry, frames, and
    // readings posted but not yet run.
    private fun stopSpeed() {
        readingGeneration++
        stopObservingSpeed?.invoke()
        stopObservingSpeed = null
        main.removeCallbacksAndMessages(null)
        removeCallbacks(frame)
        setSpeedKmh(null)
    }

    // Resets the artwork fade to zero at once, with no fade-out, and clears the stored bitmap,
    // color and playing flag.
    private fun stopArtwork() {
        stopObservingArtwork?.invoke()
        stopObservingArtwork = null
        albumArtwork = null
        albumColor = null
        playing = false
        motionClock.pause(SystemClock.elapsedRealtime())
        main.removeCallbacks(frame)
        removeCallbacks(frame)
        artworkFrom = 0f
        artworkTarget = 0f
        artworkBackground.setArtwork(null)
    }

    // ArgbEvaluator blends each channel between the previous and target colors by the elapsed
    // progress.
    private fun backgroundColor(now: Long): Int =
        colorEvaluator.evaluate(
            ClusterMusicView.progress(now, backgroundChangedAt),
            previousBackgroundColor,
            targetBackgroundColor
        ) as Int

    // The album color is used only when album color is on and the animated background is off;
    // otherwise the default dark color applies. A new target starts blending from the currently
    // shown color, so there is no jump.
    private fun updateBackgroundTarget() {
        val target = if (useAlbumColor && !animatedBackground) {
            albumColor ?: Color.rgb(12, 14, 18)
        } else {
            Color.rgb(12, 14, 18)
        }
        if (target == targetBackgroundColor) return
        val now = SystemClock.elapsedRealtime()
        previousBackgroundColor = backgroundColor(now)
        targetBackgroundColor = target
        backgroundChangedAt = now
        invalidate()
    }

    private fun applyPalette() {
        // For example, 60% gives alpha 153, and the stroke gets 153 × 0.16 = 24. The stroke alpha
        // never drops below 10.
        val alpha = (opacityPercent * 255 / 100).coerceIn(51, 255)
        backgroundPaint.color = Color.argb(alpha, 12, 14, 18)
        strokePaint.color = Color.argb((alpha * 0.16f).toInt().coerceAtLeast(10), 255, 255, 255)
    }

    // Takes the full offered size, at least 1 px each way. The card is placed inside it by
    // ClusterSpeedometerOverlay.rect.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1),
            MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(1)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no speed, nothing is drawn.
        val speed = speedKmh ?: return
        val drawingRect = ClusterSpeedometerOverlay.rect(width, height, xPercent, yPercent, sizePercent)
        val cardWidth = drawingRect.width.toFloat()
        val cardHeight = drawingRect.height.toFloat()
        val centerX = drawingRect.left + cardWidth / 2f
        rect.set(
            drawingRect.left.toFloat(),
            drawingRect.top.toFloat(),
            drawingRect.left + cardWidth,
            drawingRect.top + cardHeight
        )

        val now = SystemClock.elapsedRealtime()
        val currentColor = backgroundColor(now)
        // The blended color carries no opacity, so the alpha from opacityPercent is reapplied on
        // each draw.
        backgroundPaint.color = Color.argb(
            (opacityPercent * 255 / 100).coerceIn(51, 255),
            Color.red(currentColor),
            Color.green(currentColor),
            Color.blue(currentColor)
        )
        main.removeCallbacks(frame)
        removeCallbacks(frame)
        val radius = cardHeight * 0.22f
        val artworkAmount = if (animatedBackground) artworkAmount(now) else 0f
        // The flag is true only when artwork shows, motion is on, music plays, and the output,
        // view and window are all visible.
        val motionTime = motionClock.time(
            now,
            artworkAmount > 0f && motion && playing && outputVisible && isShown && windowVisibility == VISIBLE
        )
        if (animatedBackground) {
            // The whole card is drawn into a layer at the opacity alpha and clipped to the rounded
            // rect. It is translated so the artwork draws in card-local coordinates over a dark
            // base. A partial fade adds one more layer, for example alpha 127 at amount 0.5.
            val saveCount = canvas.saveLayerAlpha(
                rect,
                (opacityPercent * 255 / 100).coerceIn(51, 255)
            )
            backgroundClip.reset()
            backgroundClip.addRoundRect(rect, radius, radius, Path.Direction.CW)
            canvas.clipPath(backgroundClip)
            canvas.translate(rect.left, rect.top)
            canvas.drawColor(Color.rgb(12, 14, 18))
            if (artworkAmount > 0f) {
                if (artworkAmount < 1f) {
                    val fadeSave = canvas.saveLayerAlpha(0f, 0f, cardWidth, cardHeight, (255 * artworkAmount).toInt())
                    artworkBackground.drawWideCrop(canvas, cardWidth, cardHeight, now, motion, motionTime)
                    canvas.restoreToCount(fadeSave)
                } else {
                    artworkBackground.drawWideCrop(canvas, cardWidth, cardHeight, now, motion, motionTime)
                }
            }
            canvas.restoreToCount(saveCount)
        } else {
            canvas.drawRoundRect(rect, radius, radius, backgroundPaint)
        }
        // Redraws every vsync while a color or artwork fade runs, and every 50 ms while motion
        // artwork plays. Otherwise no frame is queued until something invalidates.
        if (outputVisible && isShown && windowVisibility == VISIBLE) {
            val artworkAnimating = artworkFrom != artworkTarget && ClusterMusicView.progress(now, artworkChangedAt) < 1f
            if (animatedBackground && (artworkAnimating || artworkAmount > 0f && artworkBackground.isTransitioning(now)) ||
                !animatedBackground && ClusterMusicView.progress(now, backgroundChangedAt) < 1f
            ) {
                postOnAnimation(frame)
            } else if (artworkAmount > 0f && motion && playing) {
                main.postDelayed(frame, 50L)
            }
        }
        canvas.drawRoundRect(rect, radius, radius, strokePaint)

        // Compares the contrast ratios of black and white text against the current color. For
        // luminance 0.2, black gives 0.25 / 0.05 = 5 and white gives 1.05 / 0.25 = 4.2, so black
        // is chosen.
        if (useAlbumColor && !animatedBackground) {
            val luminance = ColorUtils.calculateLuminance(currentColor)
            val darkContrast = (luminance + 0.05) / 0.05
            val lightContrast = 1.05 / (luminance + 0.05)
            val foreground = if (darkContrast >= lightContrast) Color.BLACK else Color.WHITE
            speedPaint.color = foreground
            unitPaint.color = foreground
        } else {
            speedPaint.color = Color.WHITE
            unitPaint.color = if (animatedBackground) Color.rgb(220, 220, 225) else Color.argb(210, 220, 220, 225)
        }

        // Sizes scale with card height: at 100 px, the digits are 48, the unit 16 and the gap 6.
        // The two lines are stacked and centered vertically as a block. Subtracting each
        // bounds.top, which is negative, turns a glyph top position into its baseline.
        speedPaint.textSize = cardHeight * 0.48f
        unitPaint.textSize = cardHeight * 0.16f
        val speedBounds = Rect()
        val unitBounds = Rect()
        val speedText = speed.toString()
        speedPaint.getTextBounds(speedText, 0, speedText.length, speedBounds)
        unitPaint.getTextBounds("km/h", 0, 4, unitBounds)
        val gap = cardHeight * 0.06f
        val totalHeight = speedBounds.height() + gap + unitBounds.height()
        val top = drawingRect.top + (cardHeight - totalHeight) / 2f
        canvas.drawText(speedText, centerX, top - speedBounds.top, speedPaint)
        canvas.drawText(
            "km/h",
            centerX,
            top + speedBounds.height() + gap - unitBounds.top,
            unitPaint
        )
    }
}
