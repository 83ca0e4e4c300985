/*
 * Draws a scaled outline of the 1920x720 cluster display and, for the chosen mode, the saved
 * turn-card placement inside it, with a colored legend dot and label in a strip above. FULL places
 * the card over the whole display from the persisted x, y and size percentages. SMALL shades the
 * right-hand 45% window and places a smaller card within it. Settings are read from
 * AirPlayPersistence on every draw, so each redraw reflects the current values.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

import com.evvelin.xcertplay.airplay.ClusterTurnCardOverlay
import com.evvelin.xcertplay.host.R

class ClusterCardPlacementPreview(context: Context, private val mode: Mode = Mode.FULL) : View(context) {
    enum class Mode { FULL, SMALL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(160, 171, 193)
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }
    private val full = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(51, 139, 255) }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 179, 71) }
    private val smallWindow = Paint().apply { color = Color.argb(38, 255, 179, 71) }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 13f * resources.displayMetrics.scaledDensity
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val horizontalPadding = 14f * density
        val topDockHeight = 28f * density
        // The preview panel represents a 1920x720 cluster display.
        val scale = minOf((width - horizontalPadding * 2) / 1920f, (height - horizontalPadding * 2 - topDockHeight) / 720f).coerceAtLeast(0f)
        // Nothing is drawn when the view is too small to fit the panel.
        if (scale <= 0f) return
        val drawingWidth = 1920f * scale
        val drawingHeight = 720f * scale
        // The panel is centered horizontally but pinned below the padding and the label strip.
        val left = (width - drawingWidth) / 2f
        val top = horizontalPadding + topDockHeight
        canvas.drawRoundRect(RectF(left, top, left + drawingWidth, top + drawingHeight), 7f * density, 7f * density, stroke)
        if (mode == Mode.FULL) {
            val fullX = AirPlayPersistence.loadClusterTurnCardOverlayXPercent(context)
            val fullY = AirPlayPersistence.loadClusterTurnCardOverlayYPercent(context)
            val fullSize = AirPlayPersistence.loadClusterTurnCardOverlaySizePercent(context)
            drawCard(canvas, left, scale, top, density, fullX, fullY, fullSize, full)
            canvas.drawCircle(left + 6f * density, horizontalPadding + 10f * density, 4f * density, full)
            canvas.drawText(context.getString(R.string.card_preview_full), left + 16f * density, horizontalPadding + 14f * density, label)
        } else {
            // The small window occupies the right 45% of the panel.
            val smallReservedLeft = left + drawingWidth * 0.55f
            val smallDisplayWidth = drawingWidth * 0.45f
            canvas.drawRect(RectF(smallReservedLeft, top, left + drawingWidth, top + drawingHeight), smallWindow)
            // X is a percentage of the small window's width and Y of the full panel height, and
            // the card is centered on that point.
            val cardX = AirPlayPersistence.loadClusterSmallWindowCardXPercent(context) / 100f * smallDisplayWidth
            val cardY = AirPlayPersistence.loadClusterSmallWindowCardYPercent(context) / 100f * drawingHeight
            val smallSize = AirPlayPersistence.loadClusterSmallWindowCardSizePercent(context)
            val scaleToPreview = smallDisplayWidth / 1000f
            // Only the card's height is taken from the overlay's layout, computed on a centered
            // 1000x1000 reference and scaled to the preview window's width; the width is then
            // fixed at 2.64 times that height.
            val cardHeight = ClusterTurnCardOverlay.card(
                1000,
                1000,
                50,
                50,
                smallSize,
            ).height * scaleToPreview
            val cardWidth = cardHeight * 2.64f
            canvas.drawRoundRect(RectF(smallReservedLeft + cardX - cardWidth / 2, top + cardY - cardHeight / 2, smallReservedLeft + cardX + cardWidth / 2, top + cardY + cardHeight / 2), 5f * density, 5f * density, small)
            canvas.drawCircle(left + 6f * density, horizontalPadding + 10f * density, 4f * density, small)
            canvas.drawText(
                context.getString(R.string.card_preview_small),
                left + 16f * density,
                horizontalPadding + 14f * density,
                label,
            )
        }
    }
    private fun drawCard(canvas: Canvas, left: Float, scale: Float, top: Float, density: Float, x: Int, y: Int, size: Int, paint: Paint) {
        val card = ClusterTurnCardOverlay.card(1920, 720, x, y, size)
        // Card coordinates come back in the 1920x720 display space and are mapped into the preview
        // by the shared scale plus the panel's offset.
        canvas.drawRoundRect(RectF(left + card.left * scale, top + card.top * scale, left + (card.left + card.width) * scale, top + (card.top + card.height) * scale), 5f * density, 5f * density, paint)
    }
}
