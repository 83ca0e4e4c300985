package com.privinor.app.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

private val MiniScreen = Color(0xFF0E141B)

// Draws a miniature car screen whose elements grow with [scale]: cards and pills
// for the CarLink layout, otherwise a dock with an app-icon grid.
@Composable
fun ScalePreview(scale: Float, carLink: Boolean = false) {
    val accent = MaterialTheme.colorScheme.primary
    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        val corner = CornerRadius(size.minDimension * 0.1f)
        drawRoundRect(MiniScreen, cornerRadius = corner)
        // The outline is drawn after the fill so it sits on top.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.14f),
            cornerRadius = corner,
            style = Stroke(width = 1.dp.toPx()),
        )
        val pad = size.height * 0.1f
        if (carLink) {
            // CarLink: a navigation pill pinned top-left, then two cards below it.
            val navH = size.height * 0.09f * scale
            drawRoundRect(
                color = Color.White.copy(alpha = 0.85f),
                topLeft = Offset(pad, pad),
                size = Size(size.width * 0.38f * scale, navH),
                cornerRadius = CornerRadius(navH / 2f),
            )
            // A dimmer sub-line below the pill.
            drawRoundRect(
                color = Color.White.copy(alpha = 0.35f),
                topLeft = Offset(pad, pad + navH * 1.7f),
                size = Size(size.width * 0.5f * scale, navH * 0.6f),
                cornerRadius = CornerRadius(navH / 2f),
            )
            val cardTop = pad + navH * 3.2f
            // At large scales the cards would start below the bottom edge. The card height then
            // stays at navH instead of going negative. At height 90 and scale 1, this gives 90 -
            // 34.92 - 9 = 46.08.
            val cardH = (size.height - cardTop - pad).coerceAtLeast(navH)
            val gap = pad
            // Two cards share the width with three gaps: left, middle and right.
            val cardW = (size.width - 3 * gap) / 2f
            repeat(2) {
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.09f),
                    topLeft = Offset(pad + it * (cardW + gap), cardTop),
                    size = Size(cardW, cardH),
                    cornerRadius = CornerRadius(cardH * 0.2f),
                )
            }
            // Accent pill pinned bottom-left, scaled with the same factor.
            drawRoundRect(
                color = accent,
                topLeft = Offset(pad, size.height - pad - navH * 1.4f),
                size = Size(size.width * 0.22f * scale, navH * 1.4f),
                cornerRadius = CornerRadius(navH * 1f),
            )
            // Stops here so the dock layout is not drawn over the CarLink preview.
            return@Canvas
        }
        val sidebar = size.width * 0.13f
        // sidebar strip
        drawRoundRect(
            color = Color.White.copy(alpha = 0.07f),
            topLeft = Offset(0f, 0f),
            size = Size(sidebar, size.height),
            cornerRadius = corner,
        )
        // three dots stacked in the sidebar
        val bubble = size.height * 0.20f * scale
        val bgap = bubble * 0.38f
        repeat(3) {
            drawCircle(
                color = Color.White.copy(alpha = 0.55f),
                radius = bubble * 0.26f,
                center = Offset(sidebar / 2f, pad + bubble * 0.4f + it * (bubble * 0.9f)),
            )
        }
        // app-bubble grid fills the rest
        val gridLeft = sidebar + pad
        val usable = size.width - gridLeft - pad
        // Adds one gap to the width because n bubbles need n sizes and only n-1 gaps. At 160x90
        // and scale 1, bubble 18 and gap 6.84 give (121.2 + 6.84) / 24.84 = 5 columns. At least
        // one column is kept, even if it overflows at large scales.
        val cols = ((usable + bgap) / (bubble + bgap)).toInt().coerceAtLeast(1)
        val rows = ((size.height - pad * 2f + bgap) / (bubble + bgap)).toInt().coerceAtLeast(1)
        // The colour index keeps counting across rows, so each row continues the cycle instead of
        // restarting it.
        var i = 0
        repeat(rows) { r ->
            repeat(cols) { c ->
                drawRoundRect(
                    color = MiniApps[i++ % MiniApps.size].copy(alpha = 0.85f),
                    topLeft = Offset(gridLeft + c * (bubble + bgap), pad + r * (bubble + bgap)),
                    size = Size(bubble, bubble),
                    cornerRadius = CornerRadius(bubble * 0.26f),
                )
            }
        }
    }
}
