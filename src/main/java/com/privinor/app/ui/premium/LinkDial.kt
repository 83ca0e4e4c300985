package com.privinor.app.ui.premium

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.CarMotion
import com.privinor.app.ui.theme.LocalLiteRendering
import com.privinor.app.ui.theme.LocalReduceMotion
import kotlin.math.cos
import kotlin.math.sin

/**
 * Angles run clockwise from 3 o'clock. The arc starts lower-left at 135° and ends at 405° (45°,
 * lower-right), leaving the 90° bottom open.
 */
private const val START = 135f
private const val SWEEP = 270f // open at the bottom
/**
 * A 5° step gives 54 intervals, so 55 ticks. Every 9th tick (i = 0, 9 … 54) is a major, one every
 * 45°.
 */
private const val TICK_STEP = 5f

/**
 * The hero dial, drawn on a canvas with a centered core slot. It has three modes:
 *
 *  - SEGMENTED (`segments > 0`): banked segments are lit, the active one shows a faint
 *    seat and a pulsing fill.
 *  - ARMED (`armed`): a faint full ring.
 *  - CONTINUOUS: one arc to the animated progress value.
 *
 * Color and progress animate with tweens; everything goes static under reduceMotion.
 * The [core] slot is centered over the dial.
 */
@Composable
fun LinkDial(
    reading: DialReading,
    modifier: Modifier = Modifier,
    core: @Composable BoxScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    val reduceMotion = LocalReduceMotion.current

    // A zero-length tween under reduceMotion makes color and progress jump straight to the target.
    val color by animateColorAsState(reading.color, tween(if (reduceMotion) 0 else 600), label = "dial")
    val progress by animateFloatAsState(
        reading.progress,
        tween(if (reduceMotion) 0 else 700, easing = CarMotion.standard),
        label = "progress",
    )
    // Pulse for the active segment (only when motion is allowed).
    val pulse = if (reading.segments == 0 || reading.still || reduceMotion) null else
        loopingState(
            from = 0.06f,
            to = 1f,
            spec = infiniteRepeatable(tween(1600, easing = CarMotion.standard), RepeatMode.Restart),
            label = "charge",
            8,
        )
    // Used only when pulse is null, meaning no segments, a still reading or reduced motion.
    val staticLit = when {
        reading.segments == 0 -> 1f   // continuous
        reading.still -> 0f           // settled
        else -> 0.55f                 // active, without motion
    }

    val lite = LocalLiteRendering.current
    // Dark mode is inferred from the background's luminance, not from a theme flag.
    val dark = scheme.background.luminance() < 0.5f
    val ink = scheme.onSurface
    val coreLift = if (dark) scheme.surfaceContainerHighest else scheme.surfaceContainerLowest
    val coreBase = if (dark) scheme.surfaceContainerLow else scheme.surfaceContainerHigh
    val strokeTop = colors.glassStrokeTop
    val strokeBottom = colors.glassStrokeBottom

    // A strict 1:1 square so the dial is always a circle; the canvas fills it and the
    // core slot is centered on top.
    Layout(
        content = {
            Canvas(Modifier.fillMaxSize()) {
                drawDial(reading, color, progress, pulse?.value ?: staticLit, ink, coreLift,
                    coreBase, strokeTop, strokeBottom, dark, lite)
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { core() }
        },
        modifier = modifier.aspectRatio(1f),
        measurePolicy = LinkDialMeasurePolicy,
    )
}

private fun DrawScope.drawDial(
    reading: DialReading,
    color: Color,
    progress: Float,
    pulse: Float,
    ink: Color,
    coreLift: Color,
    coreBase: Color,
    strokeTop: Color,
    strokeBottom: Color,
    dark: Boolean,
    lite: Boolean,
) {
    // The measure policy makes the canvas square, so minDimension is the full side.
    val r = size.minDimension / 2f
    val c = center
    val hair = 1.dp.toPx()
    val dim = if (reading.dimmed) 0.5f else 1f
    val lit = color.copy(alpha = color.alpha * dim)
    // A segmented dial lights ticks up to active / segments, e.g. 2 of 4 gives 0.5. A negative
    // active counts as 0. The division only runs when segments > 0.
    val litFraction = if (reading.segments > 0) reading.active.coerceAtLeast(0).toFloat() / reading.segments else progress

    // ── Ticks: two tiers on the shared angular scale, in a band hugging the ring's
    // inside edge. Ticks up to the lit fraction take the lit color.
    val tickCount = (SWEEP / TICK_STEP).toInt()
    for (i in 0..tickCount) {
        val frac = i / tickCount.toFloat()
        val isMajor = i % 9 == 0 // every 9th tick is a major
        val deg = START + frac * SWEEP
        val ang = Math.toRadians(deg.toDouble())
        // Both tiers share the outer radius; majors run deeper.
        val tRadial = if (isMajor) 0.075f else 0.040f
        val outer = r * 0.985f
        val inner = r * 0.985f - tRadial * r
        // The epsilon lights a tick that sits exactly on the lit fraction despite float error. The
        // litFraction > 0 check keeps tick 0 dark at zero progress.
        val onTrack = frac <= litFraction + 0.0001f && litFraction > 0f
        val tint = if (onTrack) lit.copy(alpha = lit.alpha * (if (isMajor) 1f else 0.8f))
        else ink.copy(alpha = if (isMajor) 0.34f else (if (dark) 0.16f else 0.20f))
        val dir = Offset(cos(ang).toFloat(), sin(ang).toFloat())
        drawLine(
            color = tint,
            start = c + dir * inner,
            end = c + dir * outer,
            // Majors are 2 hairlines wide, minors 1.25.
            strokeWidth = if (isMajor) hair * 2f else hair * 1.25f,
            cap = StrokeCap.Round,
        )
    }
    // Inner containment ring: a faint hairline enclosing the tick band.
    drawCircle(
        color = ink.copy(alpha = if (dark) 0.09f else 0.12f),
        radius = r * 0.860f,
        center = c,
        style = Stroke(width = hair),
    )

    // ── Segment/continuous track on a clear inner radius.
    val trackR = r * 0.775f
    // The 3dp floor keeps the track readable on small dials.
    val strokeW = maxOf(r * 0.04f, 3.dp.toPx())
    val box = Size(trackR * 2f, trackR * 2f)
    val tl = Offset(c.x - trackR, c.y - trackR)
    drawArc(
        color = ink.copy(alpha = if (dark) 0.08f else 0.10f),
        startAngle = START,
        sweepAngle = SWEEP,
        useCenter = false,
        topLeft = tl,
        size = box,
        style = Stroke(width = strokeW, cap = StrokeCap.Round),
    )

    // The gap between segments clears both round caps: the cap angle is measured on the
    // track radius these arcs ride.
    val capAngle = Math.toDegrees((strokeW / 2f / trackR).toDouble()).toFloat()
    if (reading.segments > 0) {
        // Each round cap pokes capAngle degrees past its arc end, so two caps eat 2 × capAngle of
        // the gap and 5° stays visibly open. With trackR 77.5 and strokeW 4, capAngle is about
        // 1.48° and gap about 7.96°.
        val gap = 2f * capAngle + 5f
        // The segments and their n − 1 gaps fill exactly the 270° sweep. With 4 segments and an 8°
        // gap, each is (270 − 24) / 4 = 61.5°. If each comes out at 0.5° or less, drawLitArc draws
        // nothing.
        val each = (SWEEP - (reading.segments - 1) * gap) / reading.segments
        repeat(reading.segments) { i ->
            val segStart = START + i * (each + gap)
            if (i < reading.active) {
                drawLitArc(reading, lite, lit, dark, tl, box, strokeW, segStart, each, 1f)   // banked
            } else if (i == reading.active) {
                // A faint seat, then the pulsing fill.
                drawLitArc(reading, lite, lit, dark, tl, box, strokeW, segStart, each, 0.28f, bloom = false) // seat
                // The reveal grows with pulse from 0.06 to 1 of the segment. When still, staticLit
                // is 0, so only the seat shows. Under reduceMotion the fill holds at 0.55.
                drawLitArc(reading, lite, lit, dark, tl, box, strokeW, segStart, each * pulse, 1f)           // reveal
            }
            // future segments: track only
        }
    } else if (reading.armed) {
        // ARMED: a faint full ring.
        drawArc(
            color = lit.copy(alpha = lit.alpha * 0.45f),
            startAngle = START,
            sweepAngle = SWEEP,
            useCenter = false,
            topLeft = tl,
            size = box,
            style = Stroke(width = strokeW, cap = StrokeCap.Round),
        )
    } else {
        // Continuous arc to the progress value.
        drawLitArc(reading, lite, lit, dark, tl, box, strokeW, START, progress * SWEEP, 1f)
    }

    // ── The core: a flat fill in lite rendering, otherwise a radial gradient lit from
    // above the center.
    val coreR = r * 0.600f
    if (lite) {
        // Lite rendering replaces the gradient with the midpoint of its two stops.
        drawCircle(color = lerp(coreLift, coreBase, 0.5f), radius = coreR, center = c)
    } else {
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(coreLift, coreBase),
                center = Offset(c.x, c.y - coreR * 0.55f),
                radius = coreR * 1.5f,
            ),
            radius = coreR,
            center = c,
        )
    }
    // A constant, very faint lit tint over the core.
    drawCircle(color = lit.copy(alpha = lit.alpha * (if (!dark) 0.07f else 0.10f)), radius = coreR, center = c)
    // Hairline rim around the core.
    if (lite) {
        drawCircle(color = lerp(strokeTop, strokeBottom, 0.5f), radius = coreR, center = c, style = Stroke(width = hair))
    } else {
        drawCircle(
            brush = Brush.verticalGradient(listOf(strokeTop, strokeBottom), startY = c.y - coreR, endY = c.y + coreR),
            radius = coreR, center = c, style = Stroke(width = hair),
        )
    }
    drawCircle(color = ink.copy(alpha = if (dark) 0.05f else 0.06f), radius = coreR * 0.9f, center = c, style = Stroke(width = hair))
}

/**
 * One lit arc: an optional wide underglow (skipped when dimmed or in lite rendering)
 * laid under the sharp stroke. Arcs of half a degree or less are not drawn.
 */
private fun DrawScope.drawLitArc(
    reading: DialReading,
    lite: Boolean,
    lit: Color,
    dark: Boolean,
    tl: Offset,
    box: Size,
    trackW: Float,
    start: Float,
    sweep: Float,
    alpha: Float,
    bloom: Boolean = true, // false for the seat pass
) {
    // Skipping sweeps of 0.5° or less means a zero progress, a zero pulse or a collapsed segment
    // draws nothing.
    if (sweep <= 0.5f) return
    if (bloom && !reading.dimmed && !lite) { // underglow
        drawArc(
            color = lit.copy(alpha = lit.alpha * alpha * (if (dark) 0.22f else 0.14f)),
            startAngle = start, sweepAngle = sweep, useCenter = false,
            topLeft = tl, size = box,
            style = Stroke(
                width = (if (dark) 3.2f else 2.4f) * trackW, // underglow spread
                cap = StrokeCap.Round,
            ),
        )
    }
    drawArc( // the sharp lit stroke
        color = lit.copy(alpha = lit.alpha * alpha),
        startAngle = start, sweepAngle = sweep, useCenter = false,
        topLeft = tl, size = box,
        style = Stroke(width = trackW, cap = StrokeCap.Round),
    )
}
