package com.privinor.app.ui.switcher

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import com.privinor.app.ui.premium.glassBorder
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.localReduceMotion

/**
 * Renders the 3-page switcher panel. Uses the app's premium tokens (CarLinkTokens,
 * glassBorder) for theming.
 *
 * The `modifier` is applied to the card's FRAME (not the sheet): the card keeps its size
 * regardless of which page it shows, and long custom-size lists scroll INSIDE it rather than
 * growing taller.
 */
@Composable
fun SwitcherPanel(
    ui: SwitcherUi,
    actions: SwitcherActions,
    modifier: Modifier = Modifier,
) {
    val c = CarLinkTokens.colors

    // One card container for all 3 pages. A Crossfade swaps page content while the frame
    // itself stays put.
    SwitcherCard(ui = ui, actions = actions, modifier = modifier)
}

@Composable
private fun SwitcherCard(
    ui: SwitcherUi,
    actions: SwitcherActions,
    modifier: Modifier,
) {
    val c = CarLinkTokens.colors
    // One shape feeds both clip and border, so the outline follows the clipped edge.
    val shape = MaterialTheme.shapes.extraLarge
    // With reduced motion the tween lasts 0 ms, so page swaps become instant instead of a 250 ms
    // fade.
    val reduceMotion = localReduceMotion.current
    // Clip comes before background so the fill takes the rounded corners. The caller's modifier
    // goes first so its size applies to the frame.
    Box(
        modifier =
            modifier
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .border(glassBorder(), shape)
                .pointerInput(Unit) {},
        contentAlignment = Alignment.TopStart,
    ) {
        // Crossfade keeps the card's SIZE constant while switching pages (it animates the
        // content overlay, never the container frame).
        Crossfade(targetState = ui.page, animationSpec = tween(durationMillis = if (reduceMotion) 0 else 250), label = "page") { page ->
            // verticalScroll: pages anchor to the card's top; anything taller than the
            // card scrolls inside it instead of pushing the card taller.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(CarLinkTokens.dimens.gutter * 1.25f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Branch on the Crossfade's own `page`, not `ui.page`, so the outgoing layer keeps
                // drawing its old page while it fades out.
                when (page) {
                    SwitcherPage.MAIN -> MainPage(ui, actions)
                    SwitcherPage.CONNECTION_TYPE -> ConnectionTypePage(ui, actions)
                    SwitcherPage.CUSTOM_SIZE -> CustomSizePage(ui, actions)
                }
            }
        }
    }
}
