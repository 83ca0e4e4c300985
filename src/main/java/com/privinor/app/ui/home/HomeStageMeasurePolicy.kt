/*
 * Lays out seven content slots: copy variants in slots 0 to 3, a status panel (4), a status strip
 * (5) and a square dial (6). Measuring picks the first copy and status pair whose copy fits the
 * viewport height left after the status. The dial is then sized from the remaining room and
 * dropped if it is smaller than dialMin, in which case slot 2 or 3 may replace the copy. Landscape
 * places copy and dial side by side, portrait stacks the dial above the copy, and the status is
 * pinned to the bottom.
 */
package com.privinor.app.ui.home

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

private class HomeStageMeasurePolicy(
    private val statusGap: Dp,
    private val columnGap: Dp,
    private val landscape: Boolean,
    private val dialMax: Dp,
    private val viewport: Int,
    private val dialMin: Dp,
) : MultiContentMeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val maxWidth = constraints.maxWidth
        val gap = statusGap.roundToPx()
        val columnGapPx = columnGap.roundToPx()
        // In landscape the copy gets 55% of the width, e.g. 550 of 1000 px, leaving the rest for
        // the gap and the dial.
        val copyWidth =
            if (landscape) (maxWidth * 0.55f).toInt() else maxWidth

        val copyLoose = Constraints(maxWidth = copyWidth)
        val copyShort = measurables[0].first().measure(copyLoose)
        val copyDense = measurables[1].first().measure(copyLoose)
        val panel = measurables[4].first().measure(Constraints(maxWidth = maxWidth))
        val strip = measurables[5].first().measure(Constraints(maxWidth = maxWidth))

        // The first copy/status pairing that fits the viewport wins.
        val copyCandidates: Array<Pair<Placeable, Placeable?>> =
            arrayOf(
                copyShort to panel,
                copyShort to strip,
                copyDense to panel,
                copyDense to strip,
                copyShort to null,
                copyDense to null,
            )
        // Gives the height left for the copy after the status and gap, e.g. viewport 800, gap 16
        // and status 200 leave 584; a null status leaves the whole viewport.
        fun room(status: Placeable?) =
            viewport - (if (status != null) gap + status.height else 0)
        // Falls back to dense copy with the strip when even copy alone overflows the viewport, so
        // that copy is taller than its room.
        val (chosenCopy, chosenStatus) =
            copyCandidates.firstOrNull { (c, s) -> c.height <= room(s) }
                ?: (copyDense to strip)

        val availableHeight = room(chosenStatus)
        val rowGap = (columnGap * 0.75f).roundToPx()
        val dialSidePx =
            if (landscape) {
                // The side is bounded by free width, room and dialMax, then cut to 92%: byWidth
                // 410, room 584 and dialMax 360 px give 331.
                val byWidth = maxWidth - copyWidth - columnGapPx
                (minOf(byWidth, minOf(availableHeight, dialMax.roundToPx())) * 92) / 100
            } else {
                // The dial takes what is left below the copy and row gap, capped by 72% of width,
                // 46% of viewport and dialMax.
                minOf(
                    availableHeight - chosenCopy.height - rowGap,
                    (maxWidth * 0.72f).toInt(),
                    (viewport * 0.46f).toInt(),
                    dialMax.roundToPx(),
                )
            }
        val dialGrants = dialSidePx >= dialMin.roundToPx()

        val dial =
            if (dialGrants) {
                measurables[6]
                    .first()
                    .measure(Constraints.fixed(dialSidePx, dialSidePx))
            } else null

        // Without a dial, try the step variants of the copy in the freed space.
        var finalCopy = chosenCopy
        if (dial == null) {
            val steps =
                if (finalCopy === copyShort) measurables[2].first().measure(copyLoose) else null
            finalCopy =
                if (steps != null && steps.height <= availableHeight) {
                    steps
                } else {
                    measurables[3].first().measure(copyLoose)
                        .takeIf { it.height <= availableHeight } ?: finalCopy
                }
        }

        // This equals availableHeight unless the copy overflows, so the layout grows past the
        // viewport only in that case.
        val heroHeight = maxOf(availableHeight, finalCopy.height)
        val freezeHeight = chosenStatus?.let { gap + it.height } ?: 0
        val contentHeight = heroHeight + freezeHeight

        val height = maxOf(contentHeight, viewport)
        return layout(maxWidth, height) {
            if (landscape) {
                // Copy center-left, dial center-right, the pair as one block.
                finalCopy.place(0, (heroHeight - finalCopy.height) / 2)
                dial?.place(
                    copyWidth +
                        columnGapPx +
                        (maxWidth - copyWidth - columnGapPx - dial.width) / 2,
                    (heroHeight - dial.height) / 2,
                )
            } else {
                val group =
                    finalCopy.height + (dial?.let { it.height + rowGap } ?: 0)
                // Centres the dial and copy as one group, clamped at 0 so an oversized group
                // starts at the top.
                var y = maxOf(0, (heroHeight - group) / 2)
                dial?.let {
                    it.place((maxWidth - it.width) / 2, y)
                    y += it.height + rowGap
                }
                finalCopy.place((maxWidth - finalCopy.width) / 2, y)
            }
            // The status sits on the bottom edge, leaving the gap between it and the hero area.
            chosenStatus?.place(0, height - chosenStatus.height)
        }
    }
}
