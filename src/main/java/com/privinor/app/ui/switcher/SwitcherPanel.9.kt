package com.privinor.app.ui.switcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.settings.NextConnectionTag
import com.privinor.app.ui.settings.RoundGlassButton
import com.privinor.app.ui.settings.RowGlyph
import com.privinor.app.ui.settings.SelectableGlass
import com.privinor.app.ui.settings.connectionMethodLabel
import com.privinor.app.ui.settings.methodIcon
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.ConnectionMethod

/**
 * Switcher page that lets the user pick the [ConnectionMethod] used for the next connection,
 * shown as a radio-style list of selectable glass cards with a back button to the main page.
 */
@Composable
private fun ConnectionTypePage(
    ui: SwitcherUi,
    actions: SwitcherActions,
) {
    val d = CarLinkTokens.dimens
    val colors = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        RoundGlassButton(R.drawable.carlink_ic_arrow_back, stringResource(R.string.carlink_switcher_back)) {
            // Back returns to the main switcher page rather than closing the switcher.
            actions.showPage(SwitcherPage.MAIN)
        }
        Spacer(Modifier.width(d.gutter))
        Text(
            stringResource(R.string.carlink_home_network_sheet_title),
            color = colors.onSurface,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
    }
    Spacer(Modifier.height(12.dp))
    Text(
        stringResource(R.string.carlink_switcher_next_connection),
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(10.dp))
    NextConnectionTag()
    Spacer(Modifier.height(d.gutter))
    Column(verticalArrangement = Arrangement.spacedBy(d.targetGap)) {
        // Lists every ConnectionMethod entry in declaration order; a card is selected only when it
        // equals ui.method, so at most one card shows as checked.
        ConnectionMethod.entries.forEach { method ->
            val selected = method == ui.method
            SelectableGlass(
                selected = selected,
                onClick = { actions.setConnectionMethod(method) },
                modifier = Modifier.fillMaxWidth(),
                role = Role.RadioButton,
            ) {
                Row(
                    modifier =
                        Modifier
                            .defaultMinSize(minHeight = d.minTouch)
                            .padding(horizontal = d.gutter, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RowGlyph(methodIcon(method), if (selected) colors.primary else colors.onSurface)
                    Spacer(Modifier.width(d.gutter))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            connectionMethodLabel(method),
                            color = colors.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            stringResource(methodDetail(method)),
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Icon(
                        painter =
                            painterResource(
                                if (selected) {
                                    R.drawable.carlink_ic_radio_button_checked
                                } else {
                                    R.drawable.carlink_ic_radio_button_unchecked
                                },
                            ),
                        contentDescription = null,
                        modifier = Modifier.size(d.iconSecondary),
                        tint = if (selected) colors.primary else colors.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
