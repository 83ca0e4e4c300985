package com.privinor.app.ui.setup

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privinor.app.ui.theme.CarLinkDimens
import com.privinor.app.ui.theme.LocalReduceMotion

/**
 * Stacks the top bar, the current step's content and the bottom bar, with the content taking
 * whatever height the bars leave.
 */
@Composable
private fun BoxScope.setupContentLambda(
    ui: SetupUi,
    actions: SetupActions,
    margin: Dp,
    dimens: CarLinkDimens,
) {
    // Insets padding keeps both bars and the step content clear of system bars and cutouts.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SetupTopBar(step = ui.step, pairOnly = ui.pairOnly, actions = actions, margin = margin)

        // weight(1f) lets the bars keep their natural height while this box takes the rest.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // Side-by-side layout only when wider than tall and at least 720dp wide
            val landscape = maxWidth > maxHeight && maxWidth >= 720.dp
            // This is the height between the two bars, not the full screen height.
            val viewport = maxHeight
            val reduceMotion = LocalReduceMotion.current
            // Keyed on reduceMotion so the transition is rebuilt only when that setting changes.
            val stepTransition: AnimatedContentTransitionScope<SetupStep>.() -> ContentTransform =
                remember(reduceMotion) {
                    {
                        val dur = if (reduceMotion) 0 else 250
                        // The fade-out runs at half the fade-in length: 250ms in, 125ms out. With
                        // reduced motion both are 0, since 0 / 2 is 0.
                        fadeIn(tween(dur)) togetherWith fadeOut(tween(dur / 2))
                    }
                }
            AnimatedContent(
                targetState = ui.step,
                label = "setup-step",
                transitionSpec = stepTransition,
            ) { step ->
                when (step) {
                    SetupStep.Permissions -> AndroidAutoSetupScreen(ui = ui, actions = actions, margin = margin, landscape = landscape, viewport = viewport, dimens = dimens)
                    SetupStep.NicknamePhone -> PhoneNicknameScreen(ui = ui, actions = actions, margin = margin, landscape = landscape, viewport = viewport, dimens = dimens)
                    SetupStep.Pair -> PairScreen(ui = ui, actions = actions, margin = margin, landscape = landscape, viewport = viewport, scope = this@AnimatedContent)
                    SetupStep.HeadUnitName -> HeadUnitNameScreen(ui = ui, actions = actions, margin = margin, landscape = landscape, viewport = viewport, dimens = dimens)
                    SetupStep.Done -> DoneScreen(landscape = landscape, margin = margin, viewport = viewport, scope = this@AnimatedContent)
                }
            }
        }

        SetupBottomBar(ui = ui, actions = actions, margin = margin)
    }
}
