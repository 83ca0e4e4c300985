package com.privinor.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkDimens

// Name card: the car's Bluetooth icon, name and visibility status.
@Composable
private fun NameCard(
    ui: SetupUi,
    off: Boolean,
    compact: Boolean,
    actions: SetupActions,
    dim: CarLinkDimens,
) {
    // The name's tone reads from lc, while the glyph and status colours come from
    // PremiumTheme.colors.
    val lc = LocalScheme.current
    val colors = PremiumTheme.colors
    GlassCard {
        Column {
            // Glyph + eyebrow — the quiet sub-headline above the name.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decorative glyph with no content description; the eyebrow text beside it carries
                // the meaning. Its drawable follows off, so a disabled radio shows the disabled
                // glyph.
                Icon(
                    painter = painterResource(
                        if (off) R.drawable.carlink_ic_bluetooth_disabled
                        else R.drawable.carlink_ic_bluetooth_searching,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(dim.iconTertiary + 4.dp),
                    tint = colors.onSurfaceTertiary,
                )
                Spacer(Modifier.width(10.dp))
                Eyebrow(stringResource(R.string.carlink_setup_pair_name_label))
            }
            // Gap under the eyebrow: compact wins over car, so a compact car layout gets 6dp, not
            // 18dp.
            Spacer(
                Modifier.height(
                    if (compact) 6.dp
                    else if (isCar()) 18.dp
                    else 12.dp,
                ),
            )
            // Only a found name goes through isolate(); the placeholder comes from resources, so a
            // missing name never reaches isolate(). The null check on carName drives the text, its
            // tone and its style together.
            Text(
                text = ui.carName?.isolate() ?: stringResource(R.string.carlink_setup_pair_name_unknown),
                // When the name is missing it's a placeholder, not an answer — run it in the variant
                // tone so the phone never looks like it claims to know something it doesn't.
                color = if (ui.carName != null) lc.onSurface else lc.onSurfaceVariant,
                style = when {
                    // Unknown placeholder must not render taller than a found name.
                    ui.carName == null -> MaterialTheme.typography.headlineSmall
                    // Compact: anchor small enough that a long name still fits.
                    compact -> MaterialTheme.typography.headlineMedium
                    // Roomy phone name uses the display type; a long name wraps with heading
                    // line breaks rather than being cut.
                    else -> MaterialTheme.typography.displayMedium.copy(
                        lineBreak = LineBreak.Heading,
                    )
                },
            )
            // State: colour is the consequence, short word the signal. Hidden when Bluetooth is off
            // or the layout is compact.
            if (!off && !compact) {
                // This gap appears only with the status row, so the name stays the last item when
                // Bluetooth is off or the layout is compact.
                Spacer(Modifier.height(if (isCar()) 24.dp else 16.dp))
                // Wrap, count-agnostic: the "Make visible" action may not fit on one line.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(dim.gutter),
                    verticalArrangement = Arrangement.spacedBy(dim.targetGap),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // Word and colour both follow ui.visible: success when visible, warning when
                    // not.
                    LitStatus(
                        text = stringResource(
                            if (ui.visible) R.string.carlink_setup_pair_visible
                            else R.string.carlink_setup_pair_not_visible,
                        ),
                        color = if (ui.visible) colors.success else colors.warning,
                    )
                    // Only useful when we're NOT visible.
                    if (!ui.visible) {
                        // The remembered reference is keyed on actions, so a new SetupActions
                        // instance yields a new onClick and the old one is never called.
                        GlassButton(
                            label = stringResource(R.string.carlink_setup_pair_make_visible),
                            onClick = remember(actions) { actions::makeVisible }, // stable → quieter recompose
                            icon = R.drawable.carlink_ic_bluetooth_searching,
                        )
                    }
                }
            }
        }
    }
}
