package com.privinor.app.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.privinor.app.ui.theme.CarMotion
import com.privinor.app.ui.theme.LocalReduceMotion

/** Tabular figures. */
private fun TextStyle.tabular(): TextStyle =
    copy(fontFeatureSettings = "tnum")

/** Hero copy that animates between home modes; the transition is instant when motion is reduced. */
@Composable
private fun HeroText(
    mode: HomeMode,
    ui: HomeUi,
    actions: HomeActions,
    dense: Boolean,
    steps: Boolean,
    centered: Boolean,
) {
    val reduce = LocalReduceMotion.current
    // Top anchoring keeps the copy from jumping vertically while outgoing and incoming content
    // differ in height.
    val align = if (centered) Alignment.TopCenter else Alignment.TopStart
    // Exit fades in half the enter time (125 ms vs 250 ms). With reduced motion dur is 0, so dur /
    // 2 is also 0 and both sides switch instantly. The slide starts one twelfth of the content
    // height down: a 240px hero enters from 20px below.
    AnimatedContent(
        targetState = mode,
        transitionSpec = {
            val dur = if (reduce) 0 else 250
            (fadeIn(tween(dur)) +
                slideInVertically(
                    animationSpec = tween(dur, easing = CarMotion.EmphasizedDecelerate)
                ) { it / 12 }) togetherWith fadeOut(tween(dur / 2))
        },
        contentAlignment = align,
        label = "hero",
    ) { m ->
        Column(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .then(if (centered) Modifier.fillMaxWidth() else Modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            // Uses m rather than mode, so outgoing content keeps rendering its own mode while it
            // fades out.
            HeroCopy(m, ui, actions, dense, steps, centered)
        }
    }
}
