package com.privinor.app.ui.premium

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Lays out the dial as a square: the first child (the canvas) fills it, the second
 * (the core slot) is a centered square of 0.42 of the side.
 */
internal object LinkDialMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Square: base the edge on the constrained side so the dial stays a perfect circle.
        val side = minOf(constraints.maxWidth, constraints.maxHeight)
        // Index 0 is the Canvas and index 1 the core Box, matching their order in LinkDial's
        // content.
        val dialMeasurable = measurables[0].measure(Constraints.fixed(side, side))
        // Core slot: a centered square roughly inscribed in the core circle (radius 0.3 * side).
        val coreDiameter = (side * 0.42f).toInt()
        val coreMeasurable = measurables[1].measure(Constraints.fixed(coreDiameter, coreDiameter))
        return layout(side, side) {
            dialMeasurable.place(0, 0)
            // For example, a 300 side gives a 126 core placed at (87, 87).
            coreMeasurable.place((side - coreDiameter) / 2, (side - coreDiameter) / 2)
        }
    }
}
