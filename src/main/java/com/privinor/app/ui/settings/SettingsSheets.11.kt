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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import com.privinor.app.ui.theme.ThemeMode

/** Preview frame fill, the same in every theme. */
private val MiniScreen = Color(0xFF0E141B)

/**
 * Preview of the video quality level: a quantized staircase drawn on a mini frame,
 * finer as the level rises.
 */
@Composable
internal fun PicturePreview(level: Int) {
    val accent = Color(0xFF5BD6F0) // fixed, independent of theme

    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        // Frame
        val rr = CornerRadius(size.minDimension * 0.1f)
        // The fill is drawn before the outline so the stroke stays visible on top.
        drawRoundRect(color = MiniScreen, cornerRadius = rr)
        drawRoundRect(
            color = Color.White.copy(alpha = 0.14f),
            cornerRadius = rr,
            style = Stroke(width = 1.dp.toPx()),
        )

        // ── Staircase: the cell pitch shrinks as the level rises ──
        val steps = 4 shl level // 4 steps, doubled per level
        // The staircase spans 80% of the width, from 0.1w to 0.9w. For example, level 2 gives 16
        // steps, so each cell is 0.05 of the width.
        val cell = size.width * 0.8f / steps
        val stroke = size.height * 0.07f
        val path =
            Path().apply {
                // The range is inclusive, giving steps + 1 points, so the last point lands at
                // 0.9w.
                for (i in 0..steps) {
                    val t = i.toFloat() / steps
                    val eased = t * t * (3f - 2f * t) // smoothstep
                    // The eased curve climbs from 0.78h at the left to 0.22h at the right, the
                    // same height as the focus dot.
                    val y = size.height * (0.78f - eased * 0.56f)
                    // Truncating to whole cells snaps each y onto the same grid as the x pitch, so
                    // every step is a whole cell tall. Because y is positive, truncation moves
                    // points upward.
                    val qy = (y / cell).toInt() * cell // quantize to cell grid
                    val x = size.width * 0.1f + i * cell
                    if (i == 0) moveTo(x, qy) else lineTo(x, qy)
                }
            }
        drawPath(path = path, color = accent, style = Stroke(width = stroke))
        // Focus dot top-right
        drawCircle(color = Color(0xFF7EE2A8), radius = stroke * 1.2f, center = Offset(size.width * 0.9f, size.height * 0.22f))
    }
}

/**
 * Diagram of the driving side: a mini screen with a dock strip and a steering wheel,
 * both on the driver's side.
 */
@Composable
internal fun DrivingSidePreview(right: Boolean) {
    val road = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.primary

    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        val w = size.width
        val h = size.height

        // Infotainment frame
        val hw = w * 0.5f
        val hh = h * 0.42f
        val hx = (w - hw) / 2f
        val hy = h * 0.1f
        drawRoundRect(
            color = MiniScreen,
            topLeft = Offset(hx, hy),
            size = Size(hw, hh),
            cornerRadius = CornerRadius(hh * 0.14f),
        )
        // Dock strip on the driver's side edge
        val dockW = hw * 0.16f
        // When right is true the dock sits flush against the frame's right edge, otherwise its
        // left edge.
        val dockX = if (right) hx + hw - dockW else hx
        drawRoundRect(
            color = accent.copy(alpha = 0.85f),
            topLeft = Offset(dockX, hy),
            size = Size(dockW, hh),
            cornerRadius = CornerRadius(hh * 0.14f),
        )

        // Road line
        drawLine(
            color = road.copy(alpha = 0.25f),
            start = Offset(0f, h * 0.62f),
            end = Offset(w, h * 0.62f),
            strokeWidth = 2.dp.toPx(),
        )

        // Steering wheel on the driver's side
        val cx = if (right) w * 0.8f else w * 0.2f
        // The wheel centre sits near the bottom edge with radius 0.3h, so only its upper arc falls
        // inside the canvas.
        val cy = h * 0.98f
        val r = h * 0.3f
        // The clip trims the part of the wheel that would draw past the canvas bounds.
        clipRect(0f, 0f, w, h) {
            drawCircle(
                color = road.copy(alpha = 0.75f),
                radius = r,
                center = Offset(cx, cy),
                style = Stroke(width = h * 0.06f),
            )
            drawCircle(color = road.copy(alpha = 0.75f), radius = r * 0.22f, center = Offset(cx, cy))
        }
    }
}

/** One theme swatch preview. */
@Composable
private fun AppearancePreview(mode: ThemeMode) {
    val dark = Color(0xFF0C1016)
    val light = Color(0xFFE8EBEF)
    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        appearancePreviewDraw(mode, dark.value.toLong(), light.value.toLong(), this)
    }
}
