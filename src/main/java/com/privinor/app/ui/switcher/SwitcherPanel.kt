package com.privinor.app.ui.switcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.privinor.app.switcher.Edge
import com.privinor.app.ui.components.CarLinkMark
import com.privinor.app.ui.premium.glassBorder
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.settings.DayNight

// ── Switcher ─────────────────────────────────────────────────────────────

private val SIZE_STEPS = listOf(-10, -5, 5, 10)
/**
 * Cycles DAY → NIGHT → AUTOMATIC → DAY. SCHEDULE is never produced here; if it is current, the
 * cycle restarts at DAY.
 */
fun nextDayNight(current: DayNight): DayNight = when (current) {
    DayNight.DAY -> DayNight.NIGHT
    DayNight.NIGHT -> DayNight.AUTOMATIC
    DayNight.AUTOMATIC, DayNight.SCHEDULE -> DayNight.DAY
}
/**
 * Wraps to 0 after the last level. `mod` keeps the result in 0 until steps even for a negative
 * current, e.g. steps = 3: 2 → 0, -2 → 2. Throws if steps is 0.
 */
fun nextDimLevel(current: Int, steps: Int): Int = (current + 1).mod(steps)

/** The idle floating bubble. */
@Composable
fun SwitcherBubble(modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    val ct = CarLinkTokens.colors
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(scheme.surfaceContainerHigh.copy(alpha = 0.86f))
            .border(glassBorder(), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        CarLinkMark(Modifier.fillMaxSize(0.5f))
    }
}

/**
 * The open switcher panel: a scrim that closes the panel on tap, holding the card at the
 * configured edge, 420dp wide (600dp in the car profile) and capped to the available size.
 */
@Composable
fun SwitcherOverlay(ui: SwitcherUi, actions: SwitcherActions, modifier: Modifier = Modifier) {
    val dp = CarLinkTokens.dimens
    val isCar = CarLinkTokens.profile == UiProfile.CAR
    // Scrim fades the controls behind the translucent panel; tap outside closes.
    val interaction = remember { MutableInteractionSource() }
    val scrim = modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.5f))
    val close = remember(actions) { actions::close }
    // clickable comes before both paddings, so taps on the safe-area and gutter margins also close
    // the panel. maxWidth and maxHeight are measured inside that padding.
    BoxWithConstraints(
        modifier = scrim
            .clickable(interactionSource = interaction, indication = null, onClick = close)
            .padding(ui.safePadding)
            .padding(dp.gutter),
    ) {
        // On narrow screens the card shrinks to fit, e.g. 360dp available gives 360dp instead of
        // 420dp.
        val cardWidth = (if (isCar) 600.dp else 420.dp).coerceAtMost(maxWidth)
        SwitcherCard(
            ui,
            actions,
            Modifier
                .align(if (ui.edge == Edge.LEFT) Alignment.CenterStart else Alignment.CenterEnd)
                .width(cardWidth)
                .heightIn(max = maxHeight),
        )
    }
}
