/*
 * Turns percentage settings into a square pixel rectangle for the speedometer overlay inside a
 * panel. rect() first snaps each percentage to the nearest value in its choice list, then sizes
 * the square and clamps its position so it stays fully inside the panel.
 */
package com.evvelin.xcertplay.airplay

import kotlin.math.abs

object ClusterSpeedometerOverlay {
    const val DEFAULT_X_PERCENT = 82
    const val DEFAULT_Y_PERCENT = 30
    const val DEFAULT_SIZE_PERCENT = 50
    const val DEFAULT_OPACITY_PERCENT = 85

    data class Rect(
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
    )

    val xPercents: List<Int> = (8..92 step 1).toList()
    val yPercents: List<Int> = (12..72 step 1).toList()
    val sizePercents: List<Int> = (30..95 step 5).toList()

    /** Opacity choices from 20% to 100% in 5% steps. */
    val opacityPercents: List<Int> = listOf(20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100)

    fun rect(
        panelWidth: Int,
        panelHeight: Int,
        xPercent: Int,
        yPercent: Int,
        sizePercent: Int,
    ): Rect {
        require(panelWidth > 0 && panelHeight > 0)
        val size = snap(sizePercent, sizePercents)
        /**
         * At size 50 the side is 30% of the panel height. For example, a height of 720 gives 216.
         * The side is then raised to at least 80 and lowered to at most the panel's shorter side,
         * so the clamps below always have a valid range.
         */
        val side = (panelHeight * 0.30f * size / 50f).toInt()
            .coerceAtLeast(80)
            .coerceAtMost(minOf(panelWidth, panelHeight))
        val width = side
        val height = side
        val x = snap(xPercent, xPercents)
        val y = snap(yPercent, yPercents)
        /**
         * The percentage sets the overlay's centre. For example, with a width of 1280, x of 82 and
         * a side of 216, left is 1049 − 108 = 941, which lies inside 0..1064.
         */
        val left = (panelWidth * x / 100 - width / 2).coerceIn(0, panelWidth - width)
        val top = (panelHeight * y / 100 - height / 2).coerceIn(0, panelHeight - height)
        return Rect(left = left, top = top, width = width, height = height)
    }

    /**
     * Returns the choice closest to the value, and the earlier choice wins a tie. For example, a
     * size of 32 snaps to 30. An empty list throws.
     */
    fun snap(value: Int, choices: List<Int>): Int =
        choices.minByOrNull { abs(it - value) } ?: choices.first()
}
