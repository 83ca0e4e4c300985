package com.privinor.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Snapshot of the current window size and its size classes.
 */
data class WindowLayout(
    val width: WidthClass,
    val height: HeightClass,
    val widthDp: Dp,
    val heightDp: Dp,
) {
    /** True when both width and height are large enough to support two-pane layouts. */
    val isTwoPane: Boolean
        get() = width >= WidthClass.EXPANDED && heightDp >= 400.dp

    /** True when the display is wider than it is tall. */
    val isLandscape: Boolean
        get() = widthDp > heightDp
}
