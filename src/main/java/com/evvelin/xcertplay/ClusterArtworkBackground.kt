/*
 * Paints a dark animated backdrop from an artwork's colors. palette reduces the bitmap to three
 * muted colors, and setArtwork either swaps to a new palette or cross-fades toward it. draw layers
 * one moving radial gradient per color over a fixed base and finishes with a faint black scrim.
 * colors holds what is shown now, blended from fromColors toward targetColors by updateColors, and
 * shaders is rebuilt whenever those colors or the drawn size change.
 */
package com.evvelin.xcertplay

import android.animation.ArgbEvaluator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class ClusterArtworkBackground(private val saturationMultiplier: Float = 1f) {
    private var colors = palette(null, saturationMultiplier)
    private var fromColors = colors.copyOf()
    private var targetColors = colors.copyOf()
    /**
     * Time of the last setArtwork call; updateColors measures blend progress from here, and
     * isTransitioning counts the following 400 ms as the transition window.
     */
    private var changedAt = 0L
    private var hasArtwork = false
    private val evaluator = ArgbEvaluator()
    private var shaders: List<RadialGradient> = emptyList()
    private val matrix = Matrix()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var width = 0f
    private var height = 0f

    fun setArtwork(art: Bitmap?, now: Long = SystemClock.elapsedRealtime()) {
        // Freeze the blend currently on screen first, so a fade started mid-transition begins from
        // the visible colors instead of jumping.
        updateColors(now)
        val next = palette(art, saturationMultiplier)
        val valid = art?.isRecycled == false
        // Only a change between two usable artworks fades; the first artwork, or a switch to or
        // from none, replaces all three arrays at once.
        if (hasArtwork && valid) {
            fromColors = colors.copyOf()
            targetColors = next
        } else {
            colors = next
            fromColors = next.copyOf()
            targetColors = next.copyOf()
        }
        changedAt = now
        hasArtwork = valid
        rebuild()
    }

    fun isTransitioning(now: Long): Boolean =
        now - changedAt < 400L && !fromColors.contentEquals(targetColors)

    private fun updateColors(now: Long) {
        val progress = ClusterMusicView.progress(now, changedAt)
        var changed = false
        for (index in colors.indices) {
            val color = evaluator.evaluate(progress, fromColors[index], targetColors[index]) as Int
            if (colors[index] != color) {
                colors[index] = color
                changed = true
            }
        }
        if (changed) rebuild()
    }

    fun drawWideCrop(
        canvas: Canvas,
        w: Float,
        h: Float,
        now: Long,
        motion: Boolean = false,
        motionTimeMillis: Long = now,
    ) {
        // Draw at least at a 1920x720 aspect ratio and crop to the requested bounds.
        val scaledWidth = max(w, h * (1920f / 720f))
        val save = canvas.save()
        canvas.clipRect(0f, 0f, w, h)
        // Example: w=1000 and h=600 give scaledWidth 1600 and a shift of -300, so the middle 1000
        // pixels show; a target already wider than 8:3 keeps its width and is not shifted.
        canvas.translate((w - scaledWidth) / 2f, 0f)
        draw(canvas, scaledWidth, h, now, motion, motionTimeMillis)
        canvas.restoreToCount(save)
    }

    private fun rebuild() {
        // Gradients are centered at the origin and positioned each frame by the local matrix; the
        // radius is kept at least 1 because RadialGradient rejects a radius of zero or less, which
        // a zero-sized view would otherwise give.
        val radius = max(width, height).coerceAtLeast(1f) * 0.48f
        shaders = colors.map { RadialGradient(0f, 0f, radius, it, Color.TRANSPARENT, Shader.TileMode.CLAMP) }
    }

    fun draw(
        canvas: Canvas,
        w: Float,
        h: Float,
        now: Long,
        motion: Boolean = false,
        motionTimeMillis: Long = now,
    ) {
        if (w != width || h != height || shaders.isEmpty()) {
            width = w
            height = h
            rebuild()
        }
        updateColors(now)
        // The phase advances one radian per 5 s of motion time and stays 0 without motion, so
        // every gradient then sits at a fixed spot.
        val phase = if (motion) motionTimeMillis / 5_000.0 else 0.0
        canvas.drawColor(Color.rgb(16, 19, 27))
        for ((index, shader) in shaders.withIndex()) {
            // Each center follows a sine path, with x spanning 2% to 98% of the width and y the
            // full height; distinct index multipliers and the 0.73 factor on y keep the blobs out
            // of step.
            matrix.setTranslate(
                (0.5f + 0.48f * sin(index * 2.1 + phase).toFloat()) * w,
                (0.5f + 0.50f * sin(index * 2.7 + phase * 0.73).toFloat()) * h,
            )
            shader.setLocalMatrix(matrix)
            paint.shader = shader
            // Restores full opacity, since the scrim at the end of the previous draw left this
            // shared paint's alpha at 48.
            paint.alpha = 255
            canvas.drawRect(0f, 0f, w, h, paint)
        }
        paint.shader = null
        paint.color = Color.argb(48, 0, 0, 0)
        canvas.drawRect(0f, 0f, w, h, paint)
    }

    companion object {
        fun palette(art: Bitmap?, saturationMultiplier: Float = 1f): IntArray {
            if (art?.isRecycled != false) {
                val gray = Color.rgb(36, 36, 36)
                return IntArray(3) { gray }
            }
            val sampleWidth = 24
            val sampleHeight = 24
            val hsv = FloatArray(3)
            // Buckets 0..23 hold 15-degree hue slices, 24..26 hold grays by brightness.
            // Each bucket sums red, green, blue and counts pixels.
            val buckets = Array(27) { LongArray(4) }
            for (y in 0 until sampleHeight) {
                for (x in 0 until sampleWidth) {
                    // Reads a 24x24 grid of nearest pixels, so the cost is 576 reads whatever the
                    // bitmap size; pixels below half opacity are skipped.
                    val color = art.getPixel(x * art.width / sampleWidth, y * art.height / sampleHeight)
                    if (Color.alpha(color) < 128) continue
                    Color.colorToHSV(color, hsv)
                    // Colors with saturation and brightness of at least 0.08 go to a hue slice
                    // (hue 200 gives bucket 13); the rest go to a gray bucket by brightness
                    // thirds, with brightness 1.0 clamped into bucket 26.
                    val index = if (hsv[1] >= 0.08f && hsv[2] >= 0.08f) (hsv[0] / 15f).toInt().coerceIn(0, 23) else 24 + (hsv[2] * 3f).toInt().coerceIn(0, 2)
                    val bucket = buckets[index]
                    bucket[0] += Color.red(color)
                    bucket[1] += Color.green(color)
                    bucket[2] += Color.blue(color)
                    bucket[3]++
                }
            }
            val ranked = buckets.filter { it[3] > 0 }.sortedByDescending { it[3] }
            if (ranked.isEmpty()) return intArrayOf(Color.DKGRAY, Color.DKGRAY, Color.DKGRAY)
            val totalArtworkPixels = ranked.sumOf { it[3] }
            // A bucket counts as dominant at 10% of all counted pixels or a quarter of the largest
            // bucket, whichever is higher: 576 pixels with a top bucket of 300 gives max(57.6, 75)
            // = 75.
            val minimumColorPixels = max(totalArtworkPixels * 0.1, ranked.first()[3] * 0.25)
            val dominantRows = ranked.filterIndexed { index, row -> index == 0 || row[3] >= minimumColorPixels }
            val contrastingDominantRows = mutableListOf<LongArray>()
            val contrastingHsv = mutableListOf<FloatArray>()
            for (row in dominantRows) {
                val candidateHsv = FloatArray(3)
                Color.colorToHSV(Color.rgb((row[0] / row[3]).toInt(), (row[1] / row[3]).toInt(), (row[2] / row[3]).toInt()), candidateHsv)
                // A candidate is kept only if it contrasts with every color already kept. Two
                // saturated colors need a circular hue gap of at least 40 degrees (350 and 10 are
                // only 20 apart); otherwise exactly one of the pair must be gray, so two grays
                // never both survive. The first candidate always passes.
                val contrasts = contrastingHsv.all { existing ->
                    if (candidateHsv[1] >= 0.08f && existing[1] >= 0.08f) {
                        val hueDistance = abs(candidateHsv[0] - existing[0]).let { minOf(it, 360f - it) }
                        hueDistance >= 40f
                    } else {
                        (candidateHsv[1] < 0.08f) != (existing[1] < 0.08f)
                    }
                }
                if (contrasts) {
                    contrastingDominantRows += row
                    contrastingHsv += candidateHsv
                }
                if (contrastingDominantRows.size == 3) break
            }
            return (0 until 3).map { colorIndex ->
                val row = contrastingDominantRows.getOrElse(colorIndex) { contrastingDominantRows.first() }
                val rgb = Color.rgb(
                    (row[0] / row[3]).toInt(),
                    (row[1] / row[3]).toInt(),
                    (row[2] / row[3]).toInt(),
                )
                val selectedHsv = FloatArray(3)
                Color.colorToHSV(rgb, selectedHsv)
                if (selectedHsv[1] >= 0.08f && saturationMultiplier > 1f) {
                    selectedHsv[1] = (selectedHsv[1] * saturationMultiplier).coerceAtMost(1f)
                }
                val maximumVisibleBrightness = floatArrayOf(0.46f, 0.43f, 0.45f)
                // Brightness is lifted and then capped per slot: 0.3 becomes 0.364, while 0.5
                // would become 0.58 and is capped to 0.46 in the first slot.
                selectedHsv[2] = min(0.04f + selectedHsv[2] * 1.08f, maximumVisibleBrightness[colorIndex])
                Color.HSVToColor(selectedHsv)
            }.toIntArray()
        }
    }
}
