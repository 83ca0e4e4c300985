package com.privinor.app.ui.switcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.settings.RoundGlassButton
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.connection.CarPlaySettingsPolicy
import com.privinor.core.connection.aa.AaSessionSettings
import com.privinor.core.core.Engine

/** Value steps for the manual-size +/- controls. */
private val SIZE_STEPS = listOf(-10, -5, 5, 10)

@Composable
private fun customSizeLabel(value: Int) = stringResource(R.string.carlink_switcher_size_percent, value)

/**
 * Page for choosing a custom size percent. Edits stay in local state until Apply passes them to
 * the actions.
 */
@Composable
private fun CustomSizePage(ui: SwitcherUi, actions: SwitcherActions) {
    val dimens = CarLinkTokens.dimens
    val colors = MaterialTheme.colorScheme
    val isCarPlay = ui.engine == Engine.CARPLAY
    // CarPlay and Android Auto each have their own allowed percent range, so steps and the seed
    // are bounded differently per engine.
    val range = if (isCarPlay) CarPlaySettingsPolicy.CUSTOM_PERCENT_RANGE else AaSessionSettings.CUSTOM_PERCENT_RANGE
    // Seeded once from ui.customSize, clamped into the engine's range. With no remember key, later
    // changes to ui.customSize or the engine do not reset it while this page stays composed.
    val value = remember { mutableIntStateOf(ui.customSize.coerceIn(range)) }

    // Header: back button and page title.
    Row(verticalAlignment = Alignment.CenterVertically) {
        RoundGlassButton(
            R.drawable.carlink_ic_arrow_back,
            stringResource(R.string.carlink_switcher_back),
            { actions.showPage(SwitcherPage.MAIN) },
        )
        Spacer(Modifier.width(dimens.gutter))
        Text(
            stringResource(R.string.carlink_switcher_custom_size),
            Modifier.weight(1f).semantics { heading() },
            color = colors.onSurface,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
    Spacer(Modifier.height(12.dp))
    Text(
        stringResource(
            if (isCarPlay) R.string.carlink_switcher_custom_size_carplay
            else R.string.carlink_switcher_custom_size_aa,
        ),
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(dimens.gutter))
    Text(
        customSizeLabel(customSizeValue(value)),
        modifier = Modifier.fillMaxWidth(),
        color = colors.primary,
        textAlign = TextAlign.Center,
        maxLines = 1,
        style = MaterialTheme.typography.headlineMedium,
    )
    Spacer(Modifier.height(dimens.targetGap))
    Row(horizontalArrangement = Arrangement.spacedBy(dimens.targetGap), verticalAlignment = Alignment.Top) {
        SIZE_STEPS.forEach { step ->
            val label = if (step > 0) "+$step" else "\u2212${-step}" // minus sign for negatives
            // Each button gets an equal share of the row width through weight(1f).
            GlassButton(label, { stepCustomSize(step, range, value) }, Modifier.weight(1f))
        }
    }
    Spacer(Modifier.height(dimens.gutter))
    // Apply is the only place the edited value leaves this page.
    GlassButton(stringResource(R.string.carlink_switcher_custom_size_apply), { applyCustomSize(actions, value) }, Modifier.fillMaxWidth())
    Spacer(Modifier.height(6.dp))
    Text(
        stringResource(R.string.carlink_switcher_size_reconnects),
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
