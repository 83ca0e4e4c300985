/*
 * Renders the setup wizard: a full-screen photo for the current step, a gradient scrim, then a
 * header, a sized step body and a bottom bar stacked in a column. Layout choices come from the
 * window size classes: width picks the scaffold's horizontal margin, and width with height decides
 * the expanded header. Each step change crossfades to a new photo, and each photo stays invisible
 * until its image reports ready, then fades in while easing down from a slight zoom. User intents
 * go out through `SetupActions`, which is handed unchanged to the step content and the bottom bar.
 */
package com.privinor.app.ui.setup

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.window.core.layout.WindowHeightSizeClass
import androidx.window.core.layout.WindowWidthSizeClass
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.core.LinkStage

/**
 * Declaration order is the order `steps` lists them in.
 */
enum class SetupStep { WELCOME, PERMISSIONS, CAR, SIZE, PAIR, DONE }

private val steps = SetupStep.entries

/**
 * Callbacks the screen raises on user input; the screen itself holds no step state and reads the
 * current step only from `ui.step`.
 */
interface SetupActions {
    fun back()
    fun next()
    fun selectVehicle(id: String)
    fun setSize(width: Int, height: Int)
    fun startPairing()
    fun cancelPairing()
    fun useStrict()
    fun useBestCompatibility()
    fun exit()
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SetupUi(
    ui: SetupUi,
    actions: SetupActions,
) {
    val dimens = CarLinkTokens.dimens
    // Window size classes give the width bands; a compact height counts
    // against the expanded layout.
    val wc = currentWindowAdaptiveInfo()
    val w = wc.windowSizeClass
    val hg = w.windowHeightSizeClass == WindowHeightSizeClass.COMPACT
    // A window with an expanded width but a compact height (a wide but short display) gives
    // `expanded = false`, so it gets the non-expanded header.
    val expanded = w.windowWidthSizeClass == WindowWidthSizeClass.EXPANDED && !hg
    // The scaffold applies the insets and hands the horizontal margin for this
    // width class to the content.
    SetupScaffold(w.windowWidthSizeClass, Modifier.fillMaxSize()) { margin ->
        LoadingBackdrop() // ambient fallback while the step's own photo fades in
        // Keyed on `ui.step`, so each step gets its own `StepPhoto` instance with its own ready
        // flag; the incoming photo fades in on `slowPanel` while the outgoing one fades out on the
        // faster `fastPanel`.
        AnimatedContent(
            targetState = ui.step,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                fadeIn(CarLinkTokens.motion.slowPanel) togetherWith
                    fadeOut(CarLinkTokens.motion.fastPanel)
            },
            label = "setup-step",
        ) { step ->
            StepPhoto(assetForStep(step), Modifier.fillMaxSize())
        }
        // Cinematic bottom scrim for legibility.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to CarLinkTokens.colors.ink0.copy(alpha = 0.30f),
                        0.4f to Color.Transparent,
                        1f to CarLinkTokens.colors.ink0.copy(alpha = 0.82f),
                    ),
                ),
        )

        // The header and the bottom bar take their natural height, and the weighted body between
        // them gets whatever height is left.
        Column(modifier = Modifier.fillMaxSize().padding(top = 0.dp)) {
            StepHeader(ui, expanded, margin)

            // Step body fills the width and the full height above the bottom
            // bar; non-welcome steps scroll inside their own box.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = margin, vertical = dimens.gutter),
                contentAlignment = Alignment.Center,
            ) {
                // Example: with a 800dp max height and 1000dp max width, canvas is min(752, 740) =
                // 740dp, so `sizedWidth` clamps to 720dp and `stepHeight` stays 740dp; with a
                // 500dp by 700dp space, canvas is 470dp and both values are raised to 600dp.
                val canvas = minOf(maxHeight * 0.94f, maxWidth * 0.74f)
                val sizedWidth = canvas.coerceIn(600.dp, 720.dp)
                val stepHeight = canvas.coerceAtLeast(600.dp)
                if (ui.step == SetupStep.WELCOME) {
                    // Welcome lays out naturally; only its width is capped.
                    Box(Modifier.widthIn(max = stepHeight)) {
                        StepContent(ui, actions)
                    }
                } else {
                    // The box has a fixed size, so step content taller than `stepHeight` scrolls
                    // inside it instead of pushing the bottom bar.
                    Box(
                        modifier =
                            Modifier
                                .size(width = sizedWidth, height = stepHeight)
                                .verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.Center,
                    ) {
                        StepContent(ui, actions)
                    }
                }
            }

            SetupBottomBar(ui, actions, margin)
        }
    }
}

@Composable
private fun StepPhoto(
    imageAsset: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on the asset, so a new image starts hidden again until its own `onReady` fires.
    var ready by remember(imageAsset) { mutableStateOf(false) }
    val alpha by animateFloatAsState(
        targetValue = if (ready) 1f else 0f,
        animationSpec = CarLinkTokens.motion.crossfade,
        label = "step-photo",
    )
    // Until `onReady` flips `ready`, alpha stays 0 and `LoadingBackdrop` shows through.
    UnderwaterImage(
        imageAsset = imageAsset,
        onReady = { ready = true },
        modifier =
            modifier.graphicsLayer {
                this.alpha = alpha
                // Scale is tied to alpha: 1.04 at alpha 0, 1.02 at 0.5 and 1.0 once fully shown,
                // so the photo settles as it fades in.
                scaleX = 1f + (0.04f * (1f - alpha))
                scaleY = 1f + (0.04f * (1f - alpha))
            },
    )
}
