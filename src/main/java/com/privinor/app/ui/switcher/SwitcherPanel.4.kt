package com.privinor.app.ui.switcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.settings.RowGlyph
import com.privinor.app.ui.settings.connectionMethodLabel
import com.privinor.app.ui.settings.methodIcon
import com.privinor.app.ui.theme.CarLinkDimens

/** Reads the elapsed time from its state. */
private fun elapsedMillis(elapsed: State<Long>): Long = elapsed.value

/** Empty state: two lines of text on the card's surface. */
@Composable
private fun BoxScope.NoPhonesContent(scheme: ColorScheme) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = stringResource(R.string.carlink_switcher_no_phones),
            style = MaterialTheme.typography.titleSmall,
            color = scheme.onSurface,
        )
        // The hint uses onSurfaceVariant so it reads as secondary to the title above.
        Text(
            text = stringResource(R.string.carlink_switcher_no_phones_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = scheme.onSurfaceVariant,
        )
    }
}

/** The icon-led network row: method glyph, title, current method label and a chevron. */
@Composable
private fun BoxScope.NetworkRowContent(
    dimens: CarLinkDimens,
    ui: SwitcherUi,
    scheme: ColorScheme,
) {
    // The minimum height keeps the row at least one touch target tall but lets it grow with larger
    // text.
    Row(
        modifier = Modifier.defaultMinSize(minHeight = dimens.minTouch),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowGlyph(methodIcon(ui.method))
        Spacer(Modifier.width(dimens.gutter))
        // Weight 1f gives the text column all width left after the glyph, spacer and chevron, so
        // the chevron stays pinned at the end; maxLines = 1 keeps long labels from wrapping and
        // growing the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.carlink_home_network_sheet_title),
                style = MaterialTheme.typography.titleMedium,
                color = scheme.onSurface,
                maxLines = 1,
            )
            // This label follows ui.method, so the row changes when the method changes.
            Text(
                text = connectionMethodLabel(ui.method),
                style = MaterialTheme.typography.titleSmall,
                color = scheme.primary,
                maxLines = 1,
            )
        }
        // The chevron is decorative, so it has no content description; the title and label carry
        // the meaning. It is drawn 4dp larger than the tertiary icon size.
        Icon(
            painter = painterResource(R.drawable.carlink_ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(dimens.iconTertiary + 4.dp),
            tint = scheme.onSurfaceVariant,
        )
    }
}
