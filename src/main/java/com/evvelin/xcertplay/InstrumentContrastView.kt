/*
 * Paints contrast gradients over the plan's rectangle only when the plan shows the full map. The
 * top 64 and bottom 48 pixels fade from the background colour, and each side panel fades from a
 * dark translucent shade toward the centre. One shared paint carries every gradient, and fade sets
 * a new shader for each rectangle.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/**
 * A static gradient plate.  When the plan shows the full map it fades the top
 * and bottom edges from the background colour and darkens both side panels
 * with a translucent background-coloured gradient.
 */
private class InstrumentContrastView(
    context: Context,
    private val plan: DiLink51ClusterLayout.Plan,
    private val background: Int,
) : View(context) {
    private val paint = Paint()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = plan.left.toFloat()
        val top = plan.top.toFloat()
        val right = left + plan.width
        val bottom = top + plan.height
        // Keeps the background's RGB with alpha zero, so each fade ends in the same hue rather
        // than transparent black.
        val transparent = background and 0x00FFFFFF
        val sidePanelShade = (background and 0x00FFFFFF) or 0xD2000000.toInt()
        if (plan.fullMap) {
            fade(canvas, left, top, left, top + 64f, background, transparent,
                left, top, right, top + 64f)
            fade(canvas, left, bottom - 48f, left, bottom, transparent, background,
                left, bottom - 48f, right, bottom)
            // Side panels take 460/1920 of the width; for example, a 1280-pixel width gives panels
            // about 306.7 pixels wide.
            val panel = plan.width * 460f / 1920f
            fade(canvas, left, top, left + panel, top, sidePanelShade, transparent,
                left, top, left + panel, bottom)
            fade(canvas, right - panel, top, right, top, transparent, sidePanelShade,
                right - panel, top, right, bottom)
        }
        // Detaches the last gradient so the paint holds no shader after drawing.
        paint.shader = null
    }

    private fun fade(
        canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float,
        start: Int, end: Int, l: Float, t: Float, r: Float, b: Float,
    ) {
        paint.shader = LinearGradient(x0, y0, x1, y1, start, end, Shader.TileMode.CLAMP)
        canvas.drawRect(l, t, r, b, paint)
    }
}
