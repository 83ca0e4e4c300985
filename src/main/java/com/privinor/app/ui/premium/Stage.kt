package com.privinor.app.ui.premium

import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.LocalLiteRendering
import com.privinor.app.ui.theme.LocalReduceMotion
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * What the [LinkDial] shows: continuous [progress], [totalSteps] segments with [activeStep]
 * running, a full faint ring ([solidRing]), a settled failure ([attention]) or a dimmed
 * wait on the first step ([indeterminate]).
 */
class DialReading(
    val color: Color,
    val progress: Float = 0f,
    totalSteps: Int = 0,
    activeStep: Int = 0,
    solidRing: Boolean = false,
    attention: Boolean = false,
    indeterminate: Boolean = false,
) {
    val segments = totalSteps
    val active = activeStep
    val armed = solidRing
    val still = attention
    val dimmed = indeterminate
}

/**
 * An endless animation from [from] to [to]; with [steps] > 0 the value moves in that many
 * discrete steps per run, which keeps redraws few on slow head units.
 */
@Composable
fun loopingState(from: Float, to: Float, spec: InfiniteRepeatableSpec<Float>, label: String, steps: Int = 0): State<Float> {
    val raw = rememberInfiniteTransition(label).animateFloat(from, to, spec, label)
    return remember(raw, steps) {
        derivedStateOf {
            if (steps <= 0) raw.value
            else from + ((raw.value - from) / (to - from) * steps).roundToInt() / steps.toFloat() * (to - from)
        }
    }
}

/**
 * A line of named stages: those before [active] are done, [active] is running, failed ([failed])
 * or held while the phone does not answer ([holding]).
 */
@Composable
fun ProgressLine(
    names: List<String>,
    active: Int,
    modifier: Modifier = Modifier,
    failed: Boolean = false,
    holding: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    val current = when {
        failed -> scheme.error
        holding -> colors.warning
        else -> scheme.primary
    }
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        names.forEachIndexed { i, name ->
            val color = when {
                i < active -> colors.success
                i == active -> current
                else -> colors.hairline
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.fillMaxWidth().height(4.dp).clip(pillShape).background(color))
                Text(
                    name,
                    color = if (i == active) scheme.onSurface else scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = if (i == active) FontWeight.SemiBold else null,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * The stage backdrop: the deep background lit by two soft tinted blobs at [blobCenter] and
 * [blob2Center] (fractions of the size). [blurRadius] is the main blob's radius in pixels (default
 * 0.6 of the width). Untethered blobs drift slowly; tethered ones, reduce-motion and lite
 * rendering keep them still.
 */
@Composable
fun Atmosphere(
    modifier: Modifier = Modifier,
    blobTint: Color,
    blobCenter: Offset,
    blob2Center: Offset,
    blurRadius: Float? = null,
    tethered: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = CarLinkTokens.colors
    val still = tethered || LocalReduceMotion.current || LocalLiteRendering.current
    val drift = if (still) null else loopingState(0f, 6.2832f, infiniteRepeatable(tween(24_000), RepeatMode.Restart), "drift")
    Box(modifier.background(MaterialTheme.colorScheme.background)) {
        Canvas(Modifier.fillMaxSize()) {
            val t = drift?.value ?: 0f
            val r = blurRadius ?: (size.width * 0.6f)
            val c1 = Offset(size.width * (blobCenter.x + 0.02f * sin(t)), size.height * blobCenter.y)
            val c2 = Offset(size.width * blob2Center.x, size.height * (blob2Center.y + 0.02f * sin(t + 1f)))
            drawRect(Brush.radialGradient(listOf(blobTint, Color.Transparent), c1, r.coerceAtLeast(1f)))
            drawRect(Brush.radialGradient(listOf(colors.atmosphereLight.copy(alpha = 0.5f), Color.Transparent), c2, (r * 0.7f).coerceAtLeast(1f)))
        }
        content()
    }
}
