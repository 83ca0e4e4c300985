package com.privinor.app.ui.switcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.theme.CarLinkDimens
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.detect.PairedPhone

/**
 * Active tints the icon and value with primary; the label always stays onSurfaceVariant.
 */
@Composable
private fun QuickTileContent(
    dimens: CarLinkDimens,
    icon: Int,
    active: Boolean,
    scheme: ColorScheme,
    label: String,
    value: String,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = dimens.minTouch)
                .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description, since the label and value text below describe the tile.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(dimens.iconSecondary),
            tint = if (active) scheme.primary else scheme.onSurface,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = scheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.titleSmall,
            color = if (active) scheme.primary else scheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Phone-profile row. [enabled] gates it while a switch runs (a disabled row is
 *  dimmed unless it is [switchingThis]); [switchingThis] marks the row performing
 *  the switch, announced via its stateDescription. */
@Composable
private fun PhoneRow(
    phone: PairedPhone,
    switchingThis: Boolean,
    enabled: Boolean,
    plugged: Boolean,
    onClick: () -> Unit,
) {
    val dimens = CarLinkTokens.dimens
    val scheme = MaterialTheme.colorScheme
    // Hoist the localized string before the semantics block: stringResource is a
    // composable lookup and stateDescription takes a plain String.
    val switchingText = stringResource(R.string.carlink_switcher_switching)
    GlassCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .alpha(if (enabled || switchingThis) 1f else 0.5f)
                .then(
                    // Announce the switch on this row via its state description.
                    if (switchingThis) {
                        Modifier.semantics { stateDescription = switchingText }
                    } else {
                        // The plain Modifier leaves non-switching rows without an added state
                        // description.
                        Modifier
                    },
                ),
        onClick = if (enabled) onClick else null,
        shape = RoundedCornerShape(28.dp),
        contentPadding = PaddingValues(horizontal = dimens.gutter, vertical = 12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The dot repeats the plugged state for sighted users; the status text carries it for
            // accessibility.
            Box(
                modifier =
                    Modifier
                        .size(10.dp)
                        .background(if (plugged) scheme.primary else scheme.surfaceVariant, CircleShape),
            )
            // Weight 1 makes the text take the leftover width, keeping the trailing indicator at
            // the end.
            Column(Modifier.weight(1f)) {
                Text(
                    text = phone.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = scheme.onSurface,
                )
                Text(
                    text =
                        when {
                            // Order matters: a switching row shows the switching text even when it
                            // is also plugged, and plugged wins over the tap prompt.
                            switchingThis -> switchingText.withEllipsis()
                            plugged -> stringResource(R.string.carlink_switcher_plugged_in)
                            else -> stringResource(R.string.carlink_switcher_tap_to_plug_in)
                        },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (plugged) scheme.primary else scheme.onSurfaceVariant,
                )
            }
            // The switching row shows a spinner. The cable icon appears only when plugged and
            // enabled, so a plugged row shows nothing here while another row is switching.
            if (switchingThis) {
                CircularProgressIndicator(
                    modifier = Modifier.size(dimens.iconSecondary),
                    color = scheme.primary,
                    strokeWidth = 3.dp,
                )
            } else if (plugged && enabled) {
                Icon(
                    imageVector = Icons.Filled.Cable,
                    contentDescription = stringResource(R.string.carlink_switcher_cd_active_connection),
                    modifier = Modifier.size(dimens.iconSecondary),
                    tint = scheme.primary,
                )
            }
        }
    }
}
