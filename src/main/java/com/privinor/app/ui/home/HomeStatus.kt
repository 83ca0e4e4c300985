/*
 * Turns the home state into three status items (Bluetooth, network, phone) and draws them in one
 * of three containers. statusItems decides each item's label, value, icon, status colour and tap
 * handler. StatusCell draws one item and is shared by StatusPanel (cells side by side, widths
 * split by chipWidths from measured text widths) and StatusRows (cells stacked). StatusStrip sums
 * the one-line text widths against the width it is given and falls back to icons when they do not
 * fit. The car profile enlarges tiles, gaps, corner radii and text styles in every layout through
 * the small token helpers.
 */
package com.privinor.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.privinor.app.R
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.phoneIcon
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.core.Engine
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.BluetoothAvailability
import com.privinor.core.settings.WirelessPath

import java.util.Locale

/**
 * Home-screen status: the [StatusItem] derivation plus its three layouts (panel
 * cells / dashboard rows / strip chips).
 */

private val car @Composable get() = CarLinkTokens.profile == UiProfile.CAR

/**
 * Always returns exactly three items, in the order Bluetooth, network, phone. It is composable
 * because every value is resolved with stringResource or pluralStringResource.
 */
@Composable
fun statusItems(
    mode: HomeMode,
    ui: HomeUi,
    taps: StatusTaps,
): List<StatusItem> {
    val colors = CarLinkTokens.colors
    val home = ui.home
    val bt = home.bluetooth

    // Only these three modes show the live link's phone. Every other mode falls back to the
    // default or saved phones further down.
    val seesSession = mode == HomeMode.CONNECTING || mode == HomeMode.NOT_ANSWERING || mode == HomeMode.CONNECTED
    val link = home.link

    // A wireless path is shown unless a USB session is running or the mode is cable-only.
    val display = if ((!seesSession || link.transport != Transport.USB) && mode != HomeMode.CABLE_ONLY) {
        // The network path can be null here too, and then the cell shows the USB cable text just
        // as it does for a USB session or cable-only mode.
        ui.network?.path
    } else {
        null
    }
    // Outside a session the link's phone name is dropped, even when one is set.
    val sessionPhone = link.phoneName?.takeIf { seesSession }
    // The engine only picks the phone icon. With no engine the icon comes from PhoneKind.UNKNOWN.
    val sessionKind = when (link.engine) {
        Engine.CARPLAY -> PhoneKind.IPHONE
        Engine.ANDROID_AUTO -> PhoneKind.ANDROID
        null -> PhoneKind.UNKNOWN
    }
    // Bluetooth through the module takes precedence over the phone's own adapter state and is
    // always shown in the success colour.
    val bluetoothItem = if (ui.bluetoothViaModule) {
        StatusItem(
            label = stringResource(R.string.carlink_home_chip_bluetooth),
            value = stringResource(R.string.carlink_home_bt_chip_module),
            icon = R.drawable.carlink_ic_bluetooth,
            status = colors.success,
            onClick = taps.onBluetooth,
        )
    } else {
        // Despite its name, this holds the string for every availability state, not just the on
        // state.
        val chipOn = when (bt) {
            BluetoothAvailability.READY -> R.string.carlink_home_bt_chip_on
            BluetoothAvailability.OFF -> R.string.carlink_home_bt_chip_off
            BluetoothAvailability.NO_PERMISSION -> R.string.carlink_home_bt_no_permission
            BluetoothAvailability.UNSUPPORTED -> R.string.carlink_home_bt_chip_unsupported
        }
        // Only READY gets the normal icon and the success colour. OFF, NO_PERMISSION and
        // UNSUPPORTED all get the disabled icon and the warning colour.
        StatusItem(
            label = stringResource(R.string.carlink_home_chip_bluetooth),
            value = stringResource(chipOn),
            icon = if (bt == BluetoothAvailability.READY) {
                R.drawable.carlink_ic_bluetooth
            } else {
                R.drawable.carlink_ic_bluetooth_disabled
            },
            status = if (bt == BluetoothAvailability.READY) colors.success else colors.warning,
            onClick = taps.onBluetooth,
        )
    }

    val networkLabel = stringResource(R.string.carlink_home_chip_network)
    // Each branch yields (value text, icon, status colour). Only SAME_WIFI carries a colour, so it
    // is the only network state that shows a status dot.
    val networkCell = when (display) {
        null -> Triple(stringResource(R.string.carlink_transport_usb_cable), R.drawable.carlink_ic_usb, null)
        WirelessPath.SAME_WIFI -> {
            // With a known SSID the named variant is used, with the SSID passed through isolate
            // like the phone names. Without one, the generic same-Wi-Fi text is used.
            val ssid = ui.network?.ssid
            val value = if (ssid != null) {
                stringResource(R.string.carlink_home_net_same_wifi_named, isolate(ssid))
            } else {
                stringResource(R.string.carlink_home_net_same_wifi)
            }
            Triple(value, R.drawable.carlink_ic_wifi, colors.success)
        }
        WirelessPath.CAR_HOTSPOT -> Triple(
            stringResource(R.string.carlink_home_net_hotspot),
            R.drawable.carlink_ic_wifi_tethering,
            null,
        )
        WirelessPath.WIFI_DIRECT -> Triple(
            stringResource(R.string.carlink_home_net_direct),
            R.drawable.carlink_ic_p2p,
            null,
        )
        WirelessPath.HEADUNIT_SERVER -> Triple(
            stringResource(R.string.carlink_home_net_server),
            R.drawable.carlink_ic_phone_android,
            null,
        )
    }
    val networkItem = StatusItem(
        label = networkLabel,
        value = networkCell.first,
        icon = networkCell.second,
        status = networkCell.third,
        onClick = taps.onNetwork,
    )

    // The value is chosen in this order: live session phone, then default phone name, then "no
    // phones", then a count of saved phones.
    val phoneItem = when {
        // A session phone shows the success dot only once the mode is CONNECTED. CONNECTING and
        // NOT_ANSWERING show the name without a dot.
        sessionPhone != null -> StatusItem(
            label = stringResource(R.string.carlink_home_chip_phone),
            value = isolate(sessionPhone),
            icon = phoneIcon(sessionKind),
            status = if (mode == HomeMode.CONNECTED) colors.success else null,
            onClick = taps.onPhones,
        )
        else -> {
            val phone = home.defaultPhone
            StatusItem(
                label = stringResource(R.string.carlink_home_chip_phone),
                value = phone?.name?.let { isolate(it) } ?: if (home.phones.isEmpty()) {
                    stringResource(R.string.carlink_home_no_phones)
                } else {
                    // The size serves both as the plural selector and as the format argument. For
                    // example, three saved phones with no default select the plural form for 3 and
                    // show 3.
                    pluralStringResource(R.plurals.carlink_home_phone_count, home.phones.size, home.phones.size)
                },
                icon = when {
                    // When there is no default phone, the generic smartphone icon is used even if
                    // the value shows a count of phones.
                    phone != null -> phoneIcon(phone.kind)
                    else -> R.drawable.carlink_ic_smartphone
                },
                status = if (phone?.connected == true) colors.success else null,
                onClick = taps.onPhones,
            )
        }
    }

    // Order matters downstream: when the strip overflows it keeps text only for the last item,
    // which is the phone.
    return listOf(bluetoothItem, networkItem, phoneItem)
}

/**
 * The status-panel card shape, in one place, shared by [StatusPanel] and [StatusRows].
 */
@Composable
fun statusPanelShape(): RoundedCornerShape = if (car) RoundedCornerShape(32.dp) else RoundedCornerShape(24.dp)

/**
 * Used by StatusCell, by StatusPanel's width estimate and by StatusRows' hairline inset. A change
 * here moves all three together.
 */
@Composable
private fun cellTile(): Dp = if (car) 56.dp else 40.dp

/**
 * Shared the same way as cellTile, so the cell spacing, the panel's measured width and the rows'
 * hairline inset stay aligned.
 */
@Composable
private fun cellGap(): Dp = if (car) 20.dp else 14.dp

/**
 * StatusPanel measures values with this same style. If the two differ, the measured natural widths
 * no longer match what the cells draw.
 */
@Composable
private fun cellValueStyle(): TextStyle = if (car) MaterialTheme.typography.titleMedium
else MaterialTheme.typography.titleSmall

/** ONE status cell (icon tile + label/value) — shared by the panel and the rows so the
 *  two layouts render the SAME cell, only the container differs. */
@Composable
private fun StatusCell(
    item: StatusItem,
    modifier: Modifier = Modifier,
) {
    val dimens = CarLinkTokens.dimens
    val colors = CarLinkTokens.colors
    // The click modifier comes before the padding, so the whole padded row is the tap target, not
    // just its content.
    Row(
        modifier = modifier.then(
            if (item.onClick != null) Modifier.clickable(role = Role.Button, onClick = item.onClick) else Modifier,
        ).padding(horizontal = dimens.gutter, vertical = if (car) 20.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null status leaves the tile untinted, which keeps it consistent with the absence of
        // the status dot.
        IconTile(
            icon = item.icon,
            tint = item.status,
            size = cellTile(),
        )
        Spacer(Modifier.width(cellGap()))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(if (car) 6.dp else 2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is uppercased with Locale.ROOT, the same form StatusPanel measures.
                // Measuring one form and drawing another would skew the widths.
                Text(
                    text = item.label.uppercase(Locale.ROOT),
                    color = colors.onSurfaceTertiary,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The 8dp gap plus a dot of at most 8dp is the 16dp that StatusPanel adds to the
                // label width.
                if (item.status != null) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(if (car) 8.dp else 6.dp).clip(CircleShape).background(item.status))
                }
            }
            // The value may wrap to a second line before it is ellipsized.
            Text(
                text = item.value,
                color = MaterialTheme.colorScheme.onSurface,
                style = cellValueStyle(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // The chevron appears only on tappable items. StatusPanel still reserves its 12dp gap and
        // icon width for every cell.
        if (item.onClick != null) {
            Spacer(Modifier.width(12.dp))
            Icon(
                painter = painterResource(R.drawable.carlink_ic_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(dimens.iconTertiary),
                tint = colors.onSurfaceTertiary,
            )
        }
    }
}

/**
 * Panel layout: the status cells side by side in ONE card, separated by vertical
 * hairlines.
 */
@Composable
fun StatusPanel(
    items: List<StatusItem>,
    modifier: Modifier = Modifier,
) {
    val dimens = CarLinkTokens.dimens
    val colors = CarLinkTokens.colors
    val measurer = rememberTextMeasurer()
    val valueStyle = cellValueStyle()
    val labelStyle = MaterialTheme.typography.labelSmall
    val tile = cellTile()
    val gap = cellGap()
    val density = LocalDensity.current
    // Each cell wants the wider of its value and its label, plus its fixed chrome.
    val natural = items.map { item ->
        val cellTilePx = with(density) { (tile + gap + dimens.gutter * 2 + 12.dp + dimens.iconTertiary).roundToPx() }
        // A cell's natural width is the fixed chrome plus the wider of its one-line value and its
        // label with the dot allowance. For example, at 1x density a 200px value against a 150px
        // label plus 16px gives 200 plus the chrome.
        cellTilePx + maxOf(
            measurer.measure(item.value, valueStyle, maxLines = 1).size.width,
            measurer.measure(item.label.uppercase(Locale.ROOT), labelStyle, maxLines = 1).size.width +
                with(density) { 16.dp.roundToPx() },
        )
    }
    GlassCard(
        modifier = modifier.fillMaxWidth(),
        shape = statusPanelShape(),
        padding = PaddingValues(0.dp),
    ) {
        // Rebuilt only when the items or their measured widths change. It relies on the content
        // order below: all cells first, then the hairlines.
        val policy = remember(items, natural) {
            MeasurePolicy { measurables, constraints ->
                val cells = measurables.subList(0, items.size)
                val dividers = measurables.subList(items.size, measurables.size)
                // Hairlines are one pixel wide; the cells share the rest.
                val widths = chipWidths(natural, constraints.maxWidth - dividers.size).map { it.coerceAtLeast(0) }
                // The row is as tall as the tallest cell at its assigned width, so one value
                // wrapping to two lines makes every cell and hairline that tall. With no items the
                // height is 0. Widths are clamped to 0 above because chipWidths can return
                // negative shares when space runs out.
                val rowHeight = cells.indices.maxOfOrNull { cells[it].maxIntrinsicHeight(widths[it]) } ?: 0
                // Fixed constraints force each cell to exactly its share and the common height,
                // whatever its own content would prefer.
                val cellPlaceables = cells.mapIndexed { index, cell ->
                    cell.measure(Constraints.fixed(widths[index], rowHeight))
                }
                val dividerPlaceables = dividers.map { it.measure(Constraints.fixed(1, rowHeight)) }
                // Pieces are laid out left to right as cell, hairline, cell. The last cell finds
                // no hairline at its index, so nothing trails it.
                layout(constraints.maxWidth, rowHeight) {
                    var x = 0
                    cellPlaceables.forEachIndexed { index, placeable ->
                        placeable.placeRelative(x, 0)
                        x += placeable.width
                        dividerPlaceables.getOrNull(index)?.let {
                            it.placeRelative(x, 0)
                            x += it.width
                        }
                    }
                }
            }
        }
        // One hairline fewer than cells. With an empty list, repeat gets a negative count and
        // emits nothing.
        Layout(
            content = {
                items.forEach { StatusCell(it) }
                repeat(items.size - 1) { Box(Modifier.background(colors.hairline)) }
            },
            modifier = Modifier.fillMaxWidth(),
            measurePolicy = policy,
        )
    }
}

/**
 * Dashboard layout: the SAME [StatusCell]s as [StatusPanel], stacked vertically and
 * separated by inset hairlines.
 */
@Composable
fun StatusRows(
    items: List<StatusItem>,
    modifier: Modifier = Modifier,
) {
    val dimens = CarLinkTokens.dimens
    val colors = CarLinkTokens.colors
    GlassCard(
        modifier = modifier.fillMaxWidth(),
        shape = statusPanelShape(),
        padding = PaddingValues(0.dp),
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Each hairline is drawn before the cell it follows, so none appears above the first
            // cell or below the last.
            items.forEachIndexed { index, item ->
                if (index > 0) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            // Inset both ends: the hairline starts where the cell text starts.
                            .padding(start = dimens.gutter + cellTile() + cellGap(), end = dimens.gutter)
                            .height(1.dp)
                            .background(colors.hairline),
                    )
                }
                // Filling the width pushes each cell's chevron to the card's right edge.
                StatusCell(item, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Strip layout: the status items in ONE pill-shaped card. When not every value fits,
 * all items but the last show their icon only.
 */
@Composable
fun StatusStrip(
    items: List<StatusItem>,
    modifier: Modifier = Modifier,
) {
    val dimens = CarLinkTokens.dimens
    val colors = CarLinkTokens.colors
    val style = MaterialTheme.typography.titleSmall
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val iconSize = dimens.iconTertiary + 4.dp
    val iconGap = 10.dp
    val rowPad = dimens.gutter
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The one-line values, totaled across all items.
        val textNatural = with(density) {
            // Each value is measured on a single line, which is the widest it would ever draw, so
            // any wrapping counts as overflow.
            items.sumOf { measurer.measure(it.value, style, maxLines = 1).size.width }.toDp()
        }
        // Paddings, icons with their gaps, and the hairlines with their spacing.
        val chromeNatural = rowPad * 2 + (iconSize + iconGap) * items.size + (rowPad * 2 + 1.dp) * (items.size - 1)
        // For example, with three items, rowPad 16dp and iconSize 24dp, the chrome is 32 + 3×34 +
        // 2×33 = 200dp. Text totalling 180dp then needs 380dp, and a 360dp width overflows.
        val overflows = textNatural + chromeNatural > maxWidth
        // Without fillMaxWidth the pill wraps its content and does not stretch across the row.
        GlassCard(
            modifier = Modifier.heightIn(min = dimens.minTouch),
            shape = CircleShape,
            padding = PaddingValues(horizontal = rowPad, vertical = 8.dp),
        ) {
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(rowPad),
            ) {
                items.forEachIndexed { index, item ->
                    if (index > 0) {
                        Box(Modifier.width(1.dp).height(iconSize).background(colors.hairline))
                    }
                    // Once the strip overflows, every item except the last drops its text. The
                    // decision covers the whole strip, not each item separately.
                    val showText = !overflows || index == items.lastIndex
                    // In an icons-only row the last item keeps its text and takes the remaining width.
                    val mixed = overflows && index == items.lastIndex
                    // With fill = false, the weight lets the last item shrink into the space left
                    // after the icons without growing past its content. Its text then wraps or
                    // ellipsizes instead of pushing the row wider.
                    Row(
                        modifier =
                            (if (mixed) Modifier.weight(1f, fill = false) else Modifier)
                                .heightIn(min = dimens.minTouch)
                                .clip(CircleShape)
                                .then(
                                    if (item.onClick != null) {
                                        Modifier.clickable(role = Role.Button, onClick = item.onClick)
                                    } else {
                                        Modifier
                                    },
                                ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The box holds the icon and its status dot, so the dot is positioned
                        // relative to the icon rather than to the row.
                        Box(Modifier.size(iconSize)) {
                            Icon(
                                painter = painterResource(item.icon),
                                // Icon-only items carry their label and value for accessibility.
                                contentDescription = if (showText) null else "${item.label}: ${item.value}",
                                modifier = Modifier.fillMaxSize(),
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                            if (item.status != null) {
                                // The 9dp dot is pushed 3dp out past the icon's top-right corner.
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(3.dp, (-3).dp)
                                        .size(9.dp)
                                        .clip(CircleShape)
                                        .background(item.status),
                                )
                            }
                        }
                        if (showText) {
                            Spacer(Modifier.width(iconGap))
                            Text(
                                text = item.value,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = style,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Splits [available] px among chips: every chip whose natural width fits an even share
 * of what is left gets its natural width, the rest split the remainder evenly. Space
 * still left over is spread over all chips, the rounding rest going to the last one.
 */
fun chipWidths(natural: List<Int>, available: Int): List<Int> {
    // Widths are written by index, so the result keeps the caller's order even though the chips
    // are processed sorted.
    val widths = IntArray(natural.size)
    var remaining = available
    // Chips are processed from narrowest to widest. Removing the small ones first lets the wider
    // ones share a larger remainder.
    var open = natural.indices.sortedBy { natural[it] }
    while (open.isNotEmpty()) {
        // Integer division. The lost remainder is handed out after the loop.
        val share = remaining / open.size
        val small = open.filter { natural[it] <= share }
        if (small.isNotEmpty()) {
            for (index in small) {
                widths[index] = natural[index]
                remaining -= natural[index]
            }
            // The share is recomputed from the reduced remainder on the next pass, so it can only
            // grow or stay the same. For example, natural [100, 300, 200] in 500: share 166 fixes
            // 100; then share 200 fixes 200; then 300 exceeds the share of 200, so the result is
            // [100, 200, 200].
            open = open - small.toSet()
            continue
        }
        // No remaining chip fits its share, so all of them get the same share and splitting stops.
        for (index in open) {
            widths[index] = share
        }
        remaining -= open.size * share
        break
    }
    // The spare is spread over all chips, including those already at natural width. For example,
    // natural [50, 50] in 301 leaves 201 spare, giving 100 each plus 1 to the last, so [150, 151].
    // An empty list skips this step and returns empty.
    if (remaining > 0 && natural.isNotEmpty()) {
        val extra = remaining / natural.size
        for (index in natural.indices) {
            widths[index] += extra
        }
        widths[natural.lastIndex] += remaining - natural.size * extra
    }
    return widths.toList()
}
