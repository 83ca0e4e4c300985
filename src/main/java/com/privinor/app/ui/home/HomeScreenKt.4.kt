package com.privinor.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout

// Box-with-constraints content of the home stage, which lays out the copy variants, panel, strip and dial.
@Composable
private fun homeStageContent(
    scope: BoxWithConstraintsScope,
    statusGap: Float,
    columnGap: Float,
    landscape: Boolean,
    dialMax: Float,
    dialMin: Float,
    copy: @Composable (withIcon: Boolean, compact: Boolean) -> Unit,
    panel: @Composable () -> Unit,
    strip: @Composable () -> Unit,
    dial: @Composable () -> Unit,
) {
    // Viewport height in px, handed to the measure policy.
    val viewportHeight = scope.constraints.maxHeight
    // Slot order is the index order the measure policy reads: copy without and with icon, then
    // both again in compact form, then panel, strip and dial. Each Box gives its slot a single
    // measurable.
    val slots = listOf<@Composable () -> Unit>(
        { Box { copy(false, false) } },
        { Box { copy(true, false) } },
        { Box { copy(false, true) } },
        { Box { copy(true, true) } },
        { Box { panel() } },
        { Box { strip() } },
        { Box { dial() } },
    )

    // Keyed on every constructor input, so the policy is rebuilt when any of them changes.
    val measurePolicy = remember(statusGap, columnGap, landscape, viewportHeight, dialMax, dialMin) {
        HomeStageMeasurePolicy(statusGap, columnGap, landscape, dialMax, viewportHeight, dialMin)
    }
    // verticalScroll lifts the height bound, so viewportHeight is the policy's only measure of the
    // visible height.
    Layout(
        // Each slot is measured as its own list of measurables.
        contents = slots,
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        measurePolicy = measurePolicy,
    )
}
