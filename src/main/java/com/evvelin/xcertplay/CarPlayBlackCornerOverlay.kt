/*
 * Covers the corners of a content rectangle in black, in one of two modes. When an
 * IphoneCornerMask with a positive displayWidth is set and the content is non-empty, its bitmap is
 * scaled and drawn mirrored into all four corners. Otherwise the view fills only the corner areas
 * left outside a rounded rectangle of radiusDp. Nothing is drawn until setContentBounds gives a
 * non-empty rectangle, and each setter redraws the view.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * 黑色圆角遮罩：按 dp 半径画圆角环；iPhone 真形态模式下把遮罩位图按镜像画到内容区四角。
 */
class CarPlayBlackCornerOverlay(context: Context) : View(context) {

    companion object {
        /** 可选半径：0、12、24、36、48 dp，-1 表示 iPhone 真形态。 */
        val RADII_DP = listOf(0, 12, 24, 36, 48, IPHONE_MASK)
        const val MAX_RADIUS_DP = 48
        const val IPHONE_MASK = -1
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }
    private val content = RectF()
    private val ring = Path()
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private var iphoneMask: IphoneCornerMask? = null

    var radiusDp: Int = 0
        set(value) {
            // Values above 48 become 48 and negatives, IPHONE_MASK included, become 0, so mask
            // mode can only be turned on through setIphoneMask.
            field = value.coerceIn(0, MAX_RADIUS_DP)
            invalidate()
        }

    fun setContentBounds(bounds: RectF) {
        content.set(bounds)
        invalidate()
    }

    fun setIphoneMask(mask: IphoneCornerMask?) {
        val previous = iphoneMask
        iphoneMask = mask
        invalidate()
        // The old bitmap is recycled only after the new mask is stored, and never when the same
        // instance is passed in again.
        if (previous != null && previous !== mask) previous.blackPixels?.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mask = iphoneMask
        if (mask != null && !content.isEmpty && mask.displayWidth > 0) {
            // Scales the mask with the content width: a 1000 px content, mask size 60 and
            // displayWidth 1200 give 50 px, capped at half the shorter side.
            val cornerSize = (content.width() * mask.size / mask.displayWidth).coerceAtMost(
                minOf(content.width(), content.height()) / 2f,
            )
            if (cornerSize > 0f) {
                for (mirrorX in listOf(false, true)) {
                    for (mirrorY in listOf(false, true)) {
                        canvas.save()
                        val anchorX = if (mirrorX) content.right else content.left
                        val anchorY = if (mirrorY) content.bottom else content.top
                        // Moving to the corner and then flipping the axes makes the bitmap's
                        // top-left touch that corner and point inward.
                        canvas.translate(anchorX, anchorY)
                        canvas.scale(
                            if (mirrorX) -1f else 1f,
                            if (mirrorY) -1f else 1f,
                        )
                        canvas.drawBitmap(
                            mask.blackPixels,
                            null,
                            RectF(0f, 0f, cornerSize, cornerSize),
                            bitmapPaint,
                        )
                        canvas.restore()
                    }
                }
            }
            // The radius ring is skipped whenever the mask was drawn.
            return
        }
        if (radiusDp == 0 || content.isEmpty) return
        // 12 dp at density 2 gives 24 px.
        val radiusPx = (radiusDp * resources.displayMetrics.density)
            .coerceAtMost(minOf(content.width(), content.height()) / 2f)
        if (radiusPx <= 0f) return
        ring.reset()
        // Under even-odd filling, only the area inside the rectangle but outside the rounded
        // rectangle is painted, which leaves just the four corners.
        ring.fillType = Path.FillType.EVEN_ODD
        ring.addRect(content, Path.Direction.CW)
        ring.addRoundRect(content, radiusPx, radiusPx, Path.Direction.CW)
        canvas.drawPath(ring, paint)
    }
}
