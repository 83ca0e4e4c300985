/*
 * Lays out status cells in a single row, with a separator between each pair of neighbouring cells.
 * Chip widths come from chipWidths, computed over the width left after the separators. Every cell
 * is then measured at its assigned width and the shared row height.
 */
package com.privinor.app.ui.home

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * The measurables must list the items' cells first and the separators after them.
 */
internal class StatusPanelMeasurePolicy(
    private val items: List<StatusItem>,
    private val natural: List<Int>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val n = items.size
        val sepPx = 1.dp.roundToPx()
        // For example, with 3 items and 1dp rounding to 3px, the chips share maxWidth minus 6px.
        val widths = chipWidths(natural, constraints.maxWidth - (n - 1) * sepPx)
        val cells = measurables.take(n)
        // Uniform row height from the tallest cell at its assigned width.
        val rowH = cells.indices.maxOf { cells[it].maxIntrinsicHeight(widths[it]) }
        val cellPlaceables = cells.mapIndexed { i, m -> m.measure(Constraints.fixed(widths[i], rowH)) }
        // For example, a row height of 100 gives separators 46px tall, placed 27px down.
        val sepH = (rowH * 0.46f).toInt()
        val sepPlaceables = measurables.drop(n).map { it.measure(Constraints.fixed(sepPx, sepH)) }
        return layout(constraints.maxWidth, rowH) {
            var x = 0
            cellPlaceables.forEachIndexed { i, p ->
                p.place(x, 0)
                x += p.width
                // There is no separator after the last cell, or once the separators run out.
                if (i < sepPlaceables.size) {
                    sepPlaceables[i].place(x, (rowH - sepH) / 2)
                    x += sepPx
                }
            }
        }
    }
}
