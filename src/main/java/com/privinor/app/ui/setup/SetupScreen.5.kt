package com.privinor.app.ui.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkTokens

// Step meter: a row of dots, one per setup step, optionally preceded by a text label
// showing the current step of the total.

@Composable
private fun StepMeter(
    step: SetupStep,
    showLabel: Boolean,
) {
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    val total = SetupStep.entries.size
    // Ordinals start at zero, so the first entry reads as step 1 of total and the last as total of
    // total.
    val label = stringResource(R.string.carlink_setup_step_of, step.ordinal + 1, total)
    // The row as a whole carries one screen-reader description instead of one per dot.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier =
            Modifier.semantics(mergeDescendants = true) {
                // This description is set even when showLabel is false, so screen readers still
                // announce the step count when no text is shown.
                contentDescription = label
            },
    ) {
        if (showLabel) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = colors.onSurfaceTertiary,
                maxLines = 1,
            )
            Spacer(Modifier.width(if (isCar()) 16.dp else 12.dp))
        }
        // Gaps go only between dots, so n dots get n - 1 spacers.
        SetupStep.entries.forEachIndexed { index, s ->
            if (index > 0) {
                Spacer(Modifier.width(if (isCar()) 8.dp else 5.dp))
            }
            // Done steps, the current step and upcoming steps each get their own tint.
            val color =
                when {
                    // Done versus upcoming is decided by declaration order, so the entries must be
                    // declared in the order the setup runs.
                    s.ordinal < step.ordinal -> colors.success
                    s == step -> scheme.primary
                    else -> scheme.outline.copy(alpha = 0.45f)
                }
            val dotWidth = if (isCar()) 36.dp else if (showLabel) 24.dp else 16.dp
            val dotHeight = if (isCar()) 6.dp else 5.dp
            // CircleShape on a box wider than it is tall gives a pill with fully rounded ends.
            Box(
                modifier =
                    Modifier
                        .size(dotWidth, dotHeight)
                        .clip(CircleShape)
                        .background(color),
            )
        }
    }
}
