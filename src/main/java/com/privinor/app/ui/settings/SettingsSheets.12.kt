package com.privinor.app.ui.settings

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import com.privinor.app.ui.theme.ThemeMode

/**
 * Draws the appearance preview for [mode]: a rounded panel with a title bar and a content block,
 * on the [light] or [dark] background, or both split by a slanted edge when following the system.
 */
private fun appearancePreviewPilot(canvas: DrawScope, mode: ThemeMode, dark: Color, light: Color) {
        val radius = CornerRadius(canvas.size.minDimension * 0.1f)
        val frame = Color(0x33FFFFFF)
        fun panel(bg: Color, fg: Color) {
            canvas.drawRoundRect(bg, cornerRadius = radius)
            val pad = canvas.size.height * 0.14f
            val stroke = canvas.size.height * 0.1f
            canvas.drawRoundRect(fg.copy(alpha = 0.85f), Offset(pad, pad),
                Size(canvas.size.width * 0.42f, stroke), CornerRadius(stroke / 2))
            // The block starts one bar-height below the title bar, and its height subtracts both
            // pads and two bars so its bottom lands one pad above the edge. For a 100px-high
            // canvas: pad 14, bar 10, block spans y 34 to 86.
            canvas.drawRoundRect(fg.copy(alpha = 0.10f), Offset(pad, pad + stroke * 2),
                Size(canvas.size.width - pad * 2, canvas.size.height - pad * 2 - 2 * stroke), CornerRadius(stroke))
        }
        when (mode) {
            ThemeMode.LIGHT -> panel(light, Color(0xFF0D1117))
            ThemeMode.DARK -> panel(dark, Color.White)
            ThemeMode.FOLLOW_SYSTEM -> {
                // Light panel on the left, dark panel clipped to the right of a slanted split.
                panel(light, Color(0xFF0D1117))
                val darkArea = Path().apply {
                    moveTo(canvas.size.width * 0.62f, 0f)
                    lineTo(canvas.size.width, 0f)
                    lineTo(canvas.size.width, canvas.size.height)
                    lineTo(canvas.size.width * 0.38f, canvas.size.height)
                    close()
                }
                // Intersect keeps the dark panel inside the slanted area, which runs from 62% of
                // the width at the top to 38% at the bottom.
                canvas.withTransform({ clipPath(darkArea, clipOp = ClipOp.Intersect) }) {
                    panel(dark, Color.White)
                }
            }
        }
        // Drawn last so the outline sits over both halves, using the same corner radius as the
        // panels.
        canvas.drawRoundRect(frame, cornerRadius = radius, style = Stroke(width = with(canvas) { 1.dp.toPx() }))
}
