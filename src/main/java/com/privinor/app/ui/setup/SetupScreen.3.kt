package com.privinor.app.ui.setup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import com.privinor.app.ui.theme.CarLinkDimens
import com.privinor.app.ui.theme.CarLinkTokens

/**
 * The content shown for one setup step. On a landscape viewport it's a two-pane row (copy left,
 * step panel right); otherwise it stacks copy above panel in a single scrollable column. Either
 * pane scrolls when the content is taller than the viewport.
 *
 * @param ui        the immutable view state
 * @param landscape whether the two-pane row layout is used
 * @param margin    the horizontal padding around the content
 * @param viewport  the minimum height of each pane
 * @param dimens    the theme dimensions
 * @param actions   the screen's interaction contract
 * @param step      the step being shown
 */
@Composable
private fun AnimatedContentScope.SetupStepContent(
    ui: SetupUi,
    landscape: Boolean,
    margin: Dp,
    viewport: Dp,
    dimens: CarLinkDimens,
    actions: SetupActions,
    step: SetupStep,
) {
    // The view state with the animated step substituted in.
    val shown = ui.copy(step = step)

    if (landscape) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = margin),
            horizontalArrangement = Arrangement.Start,
            // Top-align the panes.
            verticalAlignment = Alignment.Top,
        ) {
            // Copy / explanation (left).
            ScrollPane(modifier = Modifier.weight(0.46f), viewport = viewport) { StepCopy(shown, actions) }
            // The fixed gap is laid out first, and the 0.46/0.54 weights split the remaining
            // width. With a 16dp gutter the gap is 32dp.
            Spacer(Modifier.width(2 * dimens.gutter))
            // The step panel (right).
            ScrollPane(modifier = Modifier.weight(0.54f), viewport = viewport) { StepPanel(shown, actions) }
        }
    } else {
        // Single scrollable column: copy on top, the step panel below.
        ScrollPane(modifier = Modifier.fillMaxWidth().padding(horizontal = margin), viewport = viewport) {
            // Copy and panel share one scroll state here, so they scroll together. In landscape
            // each pane scrolls on its own.
            StepCopy(shown, actions)
            // With a 16dp gutter this gap is 24dp, narrower than the landscape gap between panes.
            Spacer(Modifier.height(dimens.gutter * 1.5f))
            StepPanel(shown, actions)
        }
    }
}

/**
 * A scrollable Column that fills the available height, is at least the viewport tall, centers
 * short content, and scrolls when it overflows.
 *
 * @param modifier   the sizing the enclosing layout (a weighted [Row] pane or a [fillMaxWidth]) gives it
 * @param viewport   the minimum height of the pane
 * @param content    the scrollable body
 */
@Composable
private fun ScrollPane(
    modifier: Modifier,
    viewport: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // verticalScroll hands its child unbounded height, so heightIn must come after it to give a
    // floor; that floor lets Arrangement.Center center short content. The padding sits inside that
    // minimum, so the padded pane is at least viewport tall.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .heightIn(min = viewport)
            .padding(vertical = CarLinkTokens.dimens.gutter),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}
