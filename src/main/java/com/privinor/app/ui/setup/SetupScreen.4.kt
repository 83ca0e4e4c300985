package com.privinor.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.CarLinkMark
import com.privinor.app.ui.premium.RoundGlassIconButton
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.WidthClass

// Top bar of the setup screen: brand mark, optional title, step meter and close button.
@Composable
private fun SetupTopBar(
    step: SetupStep,
    pairOnly: Boolean,
    actions: SetupActions,
    margin: Dp,
) {
    val dimens = CarLinkTokens.dimens
    // Step labels appear only outside the compact width class.
    val wide = CarLinkTokens.layout.width != WidthClass.COMPACT
    // On a car, the minimum height grows by 8dp to match the larger mark.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = dimens.topBar + (if (isCar()) 8.dp else 0.dp))
                .padding(horizontal = margin),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CarLinkMark(modifier = Modifier.size(if (isCar()) 34.dp else 24.dp))
        Spacer(Modifier.width(if (isCar()) 16.dp else 12.dp))
        // The title is only shown when there is enough horizontal room.
        if (CarLinkTokens.layout.widthDp >= (if (isCar()) 560.dp else 360.dp)) {
            val title = if (pairOnly) {
                stringResource(R.string.carlink_home_pair_action)
            } else {
                stringResource(R.string.carlink_setup_title)
            }
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )
        }
        // Takes all leftover width so the step meter and close button always sit at the trailing
        // edge, whether or not the title is shown.
        Spacer(Modifier.weight(1f))
        // The weighted spacer can shrink to zero, so this fixed gap keeps a two-line title from
        // touching the step meter.
        Spacer(Modifier.width(dimens.targetGap))
        // The pair-only flow shows no step meter, and its title uses the pair action string
        // instead of the setup title.
        if (!pairOnly) {
            StepMeter(step = step, showLabel = wide)
            Spacer(Modifier.width(dimens.gutter))
        }
        RoundGlassIconButton(
            R.drawable.carlink_ic_close,
            stringResource(R.string.carlink_setup_close),
            onClick = actions::exit,
        )
    }
}
