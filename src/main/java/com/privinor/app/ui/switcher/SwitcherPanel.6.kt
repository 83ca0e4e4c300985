package com.privinor.app.ui.switcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.settings.SelectableGlass
import com.privinor.app.ui.settings.dayNightIcon
import com.privinor.app.ui.settings.dayNightLabel
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.DayNight

@Composable
private fun QuickToggles(
    ui: SwitcherUi,
    actions: SwitcherActions,
    enabled: Boolean,
) {
    val dim = CarLinkTokens.dimens
    // Disabled tiles are only dimmed to half opacity, and they still receive clicks, so each
    // onClick below checks enabled itself.
    val gate = Modifier.alpha(if (enabled) 1f else 50f / 100f)

    // All three tiles take the height of the tallest one in the row.
    Row(
        modifier = gate.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(dim.targetGap),
        verticalAlignment = Alignment.Top,
    ) {
        // The remember keys are enabled and actions, so the click lambda is rebuilt whenever
        // either changes and never acts on a stale enabled value. The tile shows as selected only
        // when a manual day/night mode is chosen, not AUTOMATIC.
        QuickTile(
            icon = dayNightIcon(ui.dayNight),
            label = stringResource(R.string.carlink_switcher_night),
            value = dayNightLabel(ui.dayNight),
            active = ui.dayNight != DayNight.AUTOMATIC,
            onClick = remember(enabled, actions) { { if (enabled) actions.cycleDayNight() } },
            modifier = Modifier.weight(1f),
        )

        QuickTile(
            icon = R.drawable.carlink_ic_display_settings,
            label = stringResource(R.string.carlink_switcher_dimmer),
            value = if (ui.dimmer == 0) {
                stringResource(R.string.carlink_switcher_dimmer_off)
            } else {
                stringResource(R.string.carlink_switcher_dimmer_level, ui.dimmer)
            },
            active = ui.dimmer > 0,
            onClick = remember(enabled, actions) { { if (enabled) actions.cycleDimmer() } },
            modifier = Modifier.weight(1f),
        )

        // This tile is never shown as selected; it only opens the stereo launcher.
        QuickTile(
            icon = R.drawable.carlink_ic_home,
            label = stringResource(R.string.carlink_switcher_stereo_home),
            value = stringResource(R.string.carlink_switcher_stereo_home_value),
            active = false,
            onClick = remember(enabled, actions) { { if (enabled) actions.openStereoLauncher() } },
            modifier = Modifier.weight(1f),
        )
    }
    // The spacer and note sit outside the gate, so they stay at full opacity when disabled.
    Spacer(Modifier.height(6.dp))
    Text(
        text = stringResource(R.string.carlink_switcher_night_next),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A compact quick-access tile: one icon, a label, and the control's current value. */
@Suppress("LongParameterList")
@Composable
private fun QuickTile(
    icon: Int,
    label: String,
    value: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val dim = CarLinkTokens.dimens
    SelectableGlass(
        // No content description on the tile itself: the label and value are shown inside it.
        selected = active,
        onClick = onClick,
        modifier = modifier.fillMaxHeight(),
        role = Role.Button,
    ) {
        quickTileContent(dim, icon, active, cs, label, value)
    }
}
