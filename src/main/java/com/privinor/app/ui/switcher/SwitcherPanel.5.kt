package com.privinor.app.ui.switcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.theme.CarLinkDimens

@Composable
internal fun MainPageCustomSizeRow(dimens: CarLinkDimens, custom: Boolean, scheme: ColorScheme, ui: SwitcherUi) {
    // The row stays at least one touch target tall however short its text is.
    Row(
        modifier =
            Modifier
                .defaultMinSize(minHeight = dimens.minTouch)
                .padding(horizontal = dimens.gutter, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes all spare width, so the size label and chevron always sit at the row's
        // end; with one line allowed, a long title is cut rather than pushing them out.
        Text(
            stringResource(R.string.carlink_switcher_custom_size),
            style = MaterialTheme.typography.titleSmall,
            color = if (custom) scheme.primary else scheme.onSurface,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // The current custom size shows only while custom is on, matching the title's primary
        // tint.
        if (custom) {
            Text(
                customSizeLabel(ui.customSize),
                style = MaterialTheme.typography.titleSmall,
                color = scheme.primary,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Decorative, so no content description; the title text already names the row.
        Icon(
            painter = painterResource(R.drawable.carlink_ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(dimens.iconTertiary + 4.dp),
            tint = scheme.onSurfaceVariant,
        )
    }
}

// Clicks are ignored while a switch is in progress.
@Composable
internal fun MainPageHomeButton(
    switching: Boolean,
    actions: SwitcherActions,
    m: Modifier,
) {
    GlassButton(
        text = stringResource(R.string.carlink_switcher_home),
        onClick = { if (!switching) actions.openHome() },
        modifier = m,
        iconRes = R.drawable.carlink_ic_home,
    )
}

/**
 * Like the home button, a click does nothing while a switch is in progress.
 */
@Composable
internal fun MainPageDisconnectButton(
    switching: Boolean,
    actions: SwitcherActions,
    m: Modifier,
) {
    GlassButton(
        text = stringResource(R.string.carlink_home_disconnect),
        onClick = { if (!switching) actions.disconnect() },
        modifier = m,
        iconRes = R.drawable.carlink_ic_link_off,
    )
}
