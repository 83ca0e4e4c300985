package com.evvelin.xcertplay

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Pure placement math for the draggable launcher bubble and its label.
 */
object LauncherBubbleLayout {
    const val DEFAULT_SIZE_PERCENT = 10
    const val DEFAULT_ICON_RATIO = 1.75f
    const val MARGIN_DP = 24
    /** Initial vertical position as a share of the screen height. */
    private const val DEFAULT_Y_SHARE = 0.45f
    const val DRAG_SLOP_DP = 6
    private const val MIN_HEIGHT_DP = 36

    /** The selectable bubble sizes, as percentages of the screen height. */
    val sizePercents = listOf(8, 10, 12, 16)

    /** Snaps a saved value to the nearest size option. */
    fun snapSizePercent(percent: Int): Int =
        sizePercents.minByOrNull { abs(it - percent) } ?: DEFAULT_SIZE_PERCENT

    data class Box(val width: Int, val height: Int, val x: Int, val y: Int) {
        val bottom: Int get() = y + height
    }

    /** Height from the size percent, floored at [MIN_HEIGHT_DP]; placed at the right edge. */
    fun initialBox(
        screenWidthPx: Int,
        screenHeightPx: Int,
        sizePercent: Int,
        iconRatio: Float,
        density: Float
    ): Box {
        // Integer division rounds down. For example, 1080 px at 10% gives 108, and the 36 dp floor
        // at density 2 is 72. An icon ratio of 1.75 then gives a width of 189.
        val height = (screenHeightPx * sizePercent / 100)
            .coerceAtLeast((MIN_HEIGHT_DP * density).roundToInt())
        val width = (height * iconRatio).roundToInt().coerceAtLeast(1)
        val margin = (MARGIN_DP * density).roundToInt()
        val box = Box(width, height, screenWidthPx - width - margin, (screenHeightPx * DEFAULT_Y_SHARE).roundToInt())
        return clamp(box, screenWidthPx, screenHeightPx)
    }

    fun clamp(box: Box, screenWidthPx: Int, screenHeightPx: Int): Box = box.copy(
        x = box.x.coerceIn(0, (screenWidthPx - box.width).coerceAtLeast(0)),
        y = box.y.coerceIn(0, (screenHeightPx - box.height).coerceAtLeast(0))
    )

    fun drag(origin: Box, dx: Int, dy: Int, screenWidthPx: Int, screenHeightPx: Int): Box =
        clamp(origin.copy(x = origin.x + dx, y = origin.y + dy), screenWidthPx, screenHeightPx)

    /** Available extent after the given margins, at least 1 pixel each way. */
    fun area(
        screenWidthPx: Int,
        screenHeightPx: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ): Pair<Int, Int> =
        (screenWidthPx - left - right).coerceAtLeast(1) to
            (screenHeightPx - top - bottom).coerceAtLeast(1)

    /**
     * The label centred over the bubble and kept within the screen width; it goes below the
     * bubble when there is no room above.
     */
    fun labelBox(
        bubble: Box,
        labelWidthPx: Int,
        labelHeightPx: Int,
        gapPx: Int,
        screenWidthPx: Int
    ): Box {
        // Centred by integer halving. For example, a bubble at x 100 and 60 wide with a 100-wide
        // label gives x 80.
        val x = (bubble.x + (bubble.width - labelWidthPx) / 2)
            .coerceIn(0, (screenWidthPx - labelWidthPx).coerceAtLeast(0))
        val above = bubble.y - labelHeightPx - gapPx
        // The fallback below the bubble is not clamped to the screen height.
        val y = if (above >= 0) above else bubble.bottom + gapPx
        return Box(labelWidthPx, labelHeightPx, x, y)
    }

    /**
     * Movement must exceed the slop on either axis; exactly the slop is still a tap.
     */
    fun isDrag(dx: Int, dy: Int, slopPx: Int): Boolean = abs(dx) > slopPx || abs(dy) > slopPx
}
