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
private enum class SwitcherPage { MAIN, CONNECTION_TYPE, USB_PHONES, WIFI_PHONES, CUSTOM_SIZE }

@Composable
private fun MainPage(ui: SwitcherUi, actions: SwitcherActions) {
    val dim = CarLinkTokens.dimens
    val scheme = MaterialTheme.colorScheme
    val extra = CarLinkTokens.colors
    // Any non-null target counts as an in-progress switch. Every action below except Close checks
    // this flag inside its handler rather than removing the control.
    val switching = ui.switchingTo != null

    // ── Header: identity (left) + X (right), then the transport badge beneath.
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(
            if (ui.engine == Engine.CARPLAY) R.drawable.carlink_ic_phone_iphone else R.drawable.carlink_ic_android,
            tint = extra.success,
            size = dim.avatarRow,
        )
        Spacer(Modifier.width(dim.gutter))
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The phone's own name, else the engine name, bidi-isolated.
            Text(
                isolate(ui.phoneName ?: engineName(ui.engine)),
                style = MaterialTheme.typography.titleLarge,
                color = scheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.semantics { heading() },
            )
            // When phoneName is null the title above falls back to the engine name, so both lines
            // can show the same text.
            Text(
                engineName(ui.engine),
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            // Status: a leading success dot + the live elapsed connection time.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The status dot is 12dp on the car profile and 8dp otherwise.
                Box(
                    Modifier
                        .size(if (CarLinkTokens.profile == UiProfile.CAR) 12.dp else 8.dp)
                        .clip(CircleShape)
                        .background(extra.success),
                )
                Spacer(Modifier.width(8.dp))
                // The elapsed value is read here, inside the status row, so its ticks stay scoped
                // to this row.
                val elapsed by rememberElapsedMillis(ui.connectedSince)
                Text(
                    stringResource(R.string.carlink_switcher_connected_for, formatElapsed(elapsed)),
                    style = MaterialTheme.typography.labelMedium,
                    color = scheme.onSurface,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Close is the one control not gated by switching, so the panel can always be dismissed.
        RoundGlassButton(R.drawable.carlink_ic_close, stringResource(R.string.carlink_switcher_close), actions::close)
    }

    // ── Transport: icon + label.
    Spacer(Modifier.height(10.dp))
    TransportBadge(
        icon = transportIcon(ui.transport, ui.path),
        label = transportLabel(ui.transport, ui.path),
        tint = extra.success,
        style = MaterialTheme.typography.labelLarge,
    )

    // ── Quick toggles, disabled while a switch is in progress.
    Spacer(Modifier.height(dim.gutter))
    QuickToggles(ui, actions, enabled = !switching)

    // ── Switch device: the other paired phones, else an empty-state card.
    Spacer(Modifier.height(dim.gutter * 1.25f))
    Eyebrow(stringResource(R.string.carlink_switcher_switch_title))
    Spacer(Modifier.height(10.dp))
    // The empty state is purely informational. The add tile is decorative and the card has no
    // click handler.
    if (ui.otherPhones.isEmpty()) {
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            content = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MonoIcon(R.drawable.carlink_ic_phone_android, null, dim.targetIcon, scheme.onSurfaceVariant)
                    Spacer(Modifier.width(Space.md))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.carlink_switcher_pair_title),
                            style = MaterialTheme.typography.labelLarge,
                            color = scheme.onSurface,
                        )
                        Text(
                            stringResource(R.string.carlink_switcher_pair_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = scheme.onSurfaceVariant,
                        )
                    }
                    IconTile(R.drawable.carlink_ic_add, stringResource(R.string.carlink_switcher_pair_add), decorative = true)
                }
            },
        )
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(dim.targetGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // While the session runs over USB, the cable belongs to the current phone kind, so that kind
            // does not count as plugged for the other phones.
            val pluggedOthers = if (ui.transport == Transport.USB) {
                // Removes only the kind tied to the current engine. With USB kinds {IPHONE,
                // ANDROID} and a CarPlay session over USB, only ANDROID phones show as plugged;
                // over any other transport all USB kinds count.
                ui.usbKinds - if (ui.engine == Engine.CARPLAY) PhoneKind.IPHONE else PhoneKind.ANDROID
            } else {
                ui.usbKinds
            }
            for (phone in ui.otherPhones) {
                // switchingTo holds a phone address, so at most one row is selected, and every row
                // is disabled while any switch runs.
                PhoneRow(
                    phone = phone,
                    selected = ui.switchingTo == phone.address,
                    enabled = !switching,
                    plugged = phone.kind in pluggedOthers,
                    onClick = { actions.switchTo(phone) },
                )
            }
        }
    }

    // ── Entry to the connection-type page.
    Spacer(Modifier.height(dim.gutter))
    // The card stays clickable while switching; the 0.5 alpha is only a cue, and the onClick guard
    // is what blocks navigation.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (switching) 0.5f else 1f),
        shape = RoundedCornerShape(28.dp),
        onClick = {
            if (!switching) actions.showPage(SwitcherPage.CONNECTION_TYPE)
        },
        padding = PaddingValues(dim.gutter, 12.dp),
        content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative (null description); the text beside it labels the card.
                MonoIcon(R.drawable.carlink_ic_android, null, dim.targetIcon, scheme.onSurface)
                Spacer(Modifier.width(dim.gutter))
                Text(
                    stringResource(R.string.carlink_switcher_android_auto_page),
                    style = MaterialTheme.typography.titleSmall,
                    color = scheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    painter = painterResource(R.drawable.carlink_ic_chevron_right),
                    contentDescription = null,
                    tint = scheme.onSurfaceVariant,
                )
            }
        },
    )

    // ── Interface size presets.
    Spacer(Modifier.height(dim.gutter))
    Eyebrow(stringResource(R.string.carlink_settings_interface_size))
    Spacer(Modifier.height(10.dp))
    // Height(IntrinsicSize.Min) + fillMaxHeight gives the four cards in the row the same height.
    Row(
        modifier = Modifier
            .alpha(if (switching) 0.5f else 1f)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(dim.targetGap),
        verticalAlignment = Alignment.Top,
    ) {
        // The list fixes the left-to-right order of the presets. The 4 in the hint check below
        // matches its length.
        for (size in listOf(
            InterfaceSize.SMALL,
            InterfaceSize.MEDIUM,
            InterfaceSize.LARGE,
            InterfaceSize.EXTRA_LARGE,
        )) {
            val isSize = size == ui.interfaceSize
            // Without a resolver result every preset counts as allowed.
            val growsAllow = ui.sizesThatGrow?.contains(size) ?: true
            // A tap does nothing while switching, on the current size, or on a size the resolver
            // rules out. Ruled-out sizes are drawn at 0.4 alpha, but never the current one, even
            // if it is not in the list.
            SelectableGlass(
                selected = isSize,
                onClick = {
                    if (!switching && !isSize && growsAllow) actions.setInterfaceSize(size)
                },
                role = Role.RadioButton,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .alpha(if (growsAllow || isSize) 1f else 0.4f),
            ) {
                // fillMaxSize fills the equal-height card. defaultMinSize still keeps a
                // single-line label at least a touch target tall.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .defaultMinSize(minHeight = dim.minTouch)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        interfaceSizeLabel(size),
                        style = MaterialTheme.typography.titleSmall,
                        color = if (isSize) scheme.primary else scheme.onSurface,
                        maxLines = 2,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
    // Custom size below the four presets; tapping it opens the custom size page.
    Spacer(Modifier.height(dim.targetGap))
    val isCustom = ui.interfaceSize == InterfaceSize.CUSTOM
    // Opens the custom page instead of applying CUSTOM directly. It is marked selected only when
    // the stored size is already CUSTOM.
    SelectableGlass(
        selected = isCustom,
        onClick = { if (!switching) actions.showPage(SwitcherPage.CUSTOM_SIZE) },
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (switching) 0.5f else 1f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.carlink_switcher_custom),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (isCustom) FontWeight.SemiBold else FontWeight.Normal,
                color = if (isCustom) scheme.onPrimaryContainer else scheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(Space.sm))
            Icon(
                painter = painterResource(R.drawable.carlink_ic_warning),
                contentDescription = stringResource(R.string.carlink_switcher_capability_apply),
                tint = scheme.error,
                modifier = Modifier.size(dim.targetIcon),
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    // The last allowed size is taken as the largest, so this depends on the resolver listing sizes
    // in ascending order.
    val grow = ui.sizesThatGrow?.lastOrNull()
    // The pending state replaces the hint text, so the upright and reconnect messages are never
    // shown alongside the reconnect button.
    if (ui.sizePending) {
        // A size change is pending until the phone reconnects.
        Text(
            stringResource(R.string.carlink_switcher_size_pending),
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(dim.targetGap))
        // Not dimmed while switching, unlike the cards above; the tap is ignored by the guard.
        GlassButton(
            label = stringResource(R.string.carlink_switcher_size_reconnect),
            onClick = { if (!switching) actions.reconnectForSize() },
            modifier = Modifier.fillMaxWidth(),
            iconRes = R.drawable.carlink_ic_refresh,
        )
    } else {
        Text(
            when {
                // Shows the upright hint only when the resolver allows fewer than all four
                // presets. For example, allowed [SMALL, MEDIUM] names MEDIUM. A null or empty list
                // leaves grow null and falls through to the reconnect text. grow != null implies
                // sizesThatGrow is non-null, so the !! cannot throw here.
                grow != null && ui.sizesThatGrow!!.size < 4 -> stringResource(
                    R.string.carlink_switcher_size_upright,
                    interfaceSizeLabel(grow),
                )
                else -> stringResource(R.string.carlink_switcher_size_reconnects)
            },
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant,
        )
    }

    // ── Footer: Home + Disconnect, stacked full-width on the car profile, side by side otherwise.
    Spacer(Modifier.height(dim.gutter))
    // Two reusable slots so the footer layouts below don't repeat the buttons.
    val homeBtn: @Composable (Modifier) -> Unit = {
        GlassButton(
            label = stringResource(R.string.carlink_switcher_home), onClick = { if (!switching) actions.navigate(SwitcherRoute.HOME) },
            modifier = it,
        )
    }
    // Both slots take the Modifier from the caller, so the same buttons can fill the width in a
    // column or share weight in a row.
    val disconnectBtn: @Composable (Modifier) -> Unit = {
        DangerButton(
            label = stringResource(R.string.carlink_switcher_disconnect),
            onClick = { if (!switching) actions.disconnect() },
            modifier = it,
        )
    }
    // On the car profile the buttons stack full-width; elsewhere they split the row evenly by
    // weight.
    if (CarLinkTokens.profile == UiProfile.CAR) {
        Column(verticalArrangement = Arrangement.spacedBy(dim.targetGap), horizontalAlignment = Alignment.Start) {
            homeBtn(Modifier.fillMaxWidth())
            disconnectBtn(Modifier.fillMaxWidth())
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(dim.targetGap), verticalAlignment = Alignment.Top) {
            homeBtn(Modifier.weight(1f))
            disconnectBtn(Modifier.weight(1f))
        }
    }
}

/** A solid (not glass) card with a single line of body text. */
@Composable
private fun EmptySolidCard(body: String) {
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(20.dp)
    // The clip and background use the same shape, so the fill and the clipped content share the
    // rounded corners.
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
    // The row content is built once and passed to whichever container the selected state picks
    // below.
    val row = @Composable {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            when {
                // Order matters: selected wins over plugged. A selected phone gets the live logo,
                // an unplugged one its stored logo by address, and a plugged unselected one the
                // plain brand tile.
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
            Column(modifier = Modifier.weight(1f)) {
                Text(isolate(phone.name), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = scheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(engineName(phone.kind), style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A plugged phone shows the wired label; otherwise its last connection time, if any.
                when {
                    plugged -> WiredLabel()
                    // A timestamp later than the device clock is treated as invalid and hides the
                    // label, so a phone with a future time shows neither the wired nor the
                    // last-connected line.
                    phone.lastConnectedAt != null && phone.lastConnectedAt <= System.currentTimeMillis() ->
                        LastConnectedLabel(lastConnectedShort(phone.lastConnectedAt))
                }
            }
        }
    }
    // Shape and padding are shared, so the selected FAB and the glass card line up exactly.
    val shape = RoundedCornerShape(20.dp)
    val contentPadding = PaddingValues(horizontal = Space.md, vertical = Space.md)
    // Only the glass branch is dimmed when disabled. The selected FAB keeps full alpha and relies
    // on its own enabled flag.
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
