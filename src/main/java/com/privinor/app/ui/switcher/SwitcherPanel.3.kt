/*
 * Renders two building blocks of the switcher panel: a solid empty-state card with one line of
 * text, and a row for one paired phone. The private page enum lists the panel's sub-pages (main,
 * connection type, USB phones, Wi-Fi phones and custom size). PhoneRow builds its row content once
 * as a composable lambda. It hands that lambda to a SolidFab when the phone is selected, and to a
 * GlassCard otherwise. The selected, plugged and enabled flags decide which logo appears, which
 * status label appears, and whether the card is faded.
 */
package com.privinor.app.ui.switcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.formatElapsed
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.rememberElapsedMillis
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.premium.TransportBadge
import com.privinor.app.ui.premium.transportIcon
import com.privinor.app.ui.premium.transportLabel
import com.privinor.app.ui.settings.RoundGlassButton
import com.privinor.app.ui.settings.SelectableGlass
import com.privinor.app.ui.settings.interfaceSizeLabel
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.core.Engine
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.InterfaceSize

/** Which sub-page of the switcher panel is shown. */
private enum class SwitcherPanelPage { MAIN, CONNECTION_TYPE, USB_PHONES, WIFI_PHONES, CUSTOM_SIZE }

/** A solid (not glass) card with a single line of body text. */
@Composable
private fun EmptySolidCard(body: String) {
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(20.dp)
    // The same 20 dp shape is used for both clip and background, so the surfaceContainerHigh fill
    // and any overflowing content follow the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(scheme.surfaceContainerHigh, shape)
            .padding(horizontal = Space.md, vertical = Space.lg),
    ) {
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Normal,
            color = scheme.onSurfaceVariant,
        )
    }
}

/** A paired-phone row: logo · phone name + kind · wired or last-connected label.
 *  A solid FAB on the selected row, a glass card otherwise; dimmed while disabled. */
@Composable
private fun PhoneRow(phone: PairedPhone, selected: Boolean, enabled: Boolean, plugged: Boolean, onClick: () -> Unit) {
    val dim = CarLinkTokens.dimens
    val scheme = MaterialTheme.colorScheme
    val extra = CarLinkTokens.colors
    // The row is held as a lambda so that both containers below receive identical content. Only
    // the surrounding container changes with selection.
    val row = @Composable {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The branches are checked in order, so selection wins over the plugged state. A
            // selected phone always gets the live logo looked up by package name, even while
            // plugged. An unselected, unplugged phone gets the stored logo keyed by device
            // address. An unselected, plugged phone falls through to a plain brand tile built from
            // its kind.
            when {
                selected -> LiveAppLogo(
                    packageName = phone.packageName,
                    kind = phone.kind,
                    size = dim.avatarRow,
                    shape = CircleShape,
                    borderColor = Color(extra.glassBorder),
                    borderWidth = 1.5.dp,
                )
                !plugged -> StoredAppLogo(
                    deviceAddress = phone.address,
                    kind = phone.kind,
                    size = dim.avatarRow,
                    shape = CircleShape,
                    borderColor = Color(extra.glassBorder),
                    borderWidth = 1.5.dp,
                )
                else -> BrandTile(phone.kind, size = dim.avatarRow, shape = CircleShape, iconSize = dim.targetIcon)
            }
            Spacer(Modifier.width(Space.md))
            // Weight 1f gives the text column all the width left after the avatar and spacer. Long
            // names and kinds then end in an ellipsis instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(isolate(phone.name), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = scheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(engineName(phone.kind), style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A plugged phone shows the wired label; otherwise its last connection time, if any.
                when {
                    plugged -> WiredLabel()
                    // The label appears only for a timestamp that is set and not in the future.
                    // For example, lastConnectedAt = now + 60 000 ms matches neither branch and
                    // shows no label. A null value also shows nothing. The null check lets the
                    // following comparison and call use the value as a non-null Long.
                    phone.lastConnectedAt != null && phone.lastConnectedAt <= System.currentTimeMillis() ->
                        LastConnectedLabel(lastConnectedShort(phone.lastConnectedAt))
                }
            }
        }
    }
    // The shape and padding are shared by both containers, so the selected and unselected rows
    // have the same size and corner radius.
    val shape = RoundedCornerShape(20.dp)
    val contentPadding = PaddingValues(horizontal = Space.md, vertical = Space.md)
    // Selection only swaps the container; the click handler, enabled flag and content description
    // (the phone name) are passed the same way to both. The 0.5 alpha for a disabled row is
    // applied here only on the GlassCard branch. The SolidFab branch receives just the enabled
    // flag, with no alpha modifier.
    if (selected) SolidFab(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        padding = contentPadding,
        contentDescription = phone.name,
        content = row,
    ) else GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.5f),
        shape = shape,
        onClick = onClick,
        enabled = enabled,
        padding = contentPadding,
        contentDescription = phone.name,
        content = row,
    )
}
