/*
 * Builds the Compose UI for a floating switcher: an idle round bubble, a dimmed overlay that
 * places a card at the configured screen edge, and a card that crossfades between a main page, a
 * connection-type page and a custom-size page. All displayed data arrives in a SwitcherUi value,
 * and every user intent leaves through a SwitcherActions callback. Apart from scroll and
 * interaction state, the only state kept here is the draft percentage on the custom-size page,
 * which is sent only when applied. While ui.switchingTo is non-null, most controls on the main
 * page dim and ignore taps. Pure helpers compute the next day/night mode, the next dimmer level
 * and which paired phones are offered as switch targets.
 */
package com.privinor.app.ui.switcher

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.switcher.Edge
import com.privinor.app.ui.components.CarLinkMark
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.formatElapsed
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.phoneIcon
import com.privinor.app.ui.components.rememberElapsedMillis
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.premium.TransportBadge
import com.privinor.app.ui.premium.TransportInline
import com.privinor.app.ui.premium.glassBorder
import com.privinor.app.ui.premium.transportIcon
import com.privinor.app.ui.premium.transportLabel
import com.privinor.app.ui.settings.NextConnectionTag
import com.privinor.app.ui.settings.RoundGlassButton
import com.privinor.app.ui.settings.RowGlyph
import com.privinor.app.ui.settings.SelectableGlass
import com.privinor.app.ui.settings.connectionMethodLabel
import com.privinor.app.ui.settings.dayNightIcon
import com.privinor.app.ui.settings.dayNightLabel
import com.privinor.app.ui.settings.interfaceSizeLabel
import com.privinor.app.ui.settings.methodIcon
import com.privinor.app.ui.theme.CarLinkDimens
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.CarMotion
import com.privinor.app.ui.theme.LocalReduceMotion
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.connection.CarPlaySettingsPolicy
import com.privinor.core.connection.aa.AaSessionSettings
import com.privinor.core.core.Engine
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize

// ── Switcher ─────────────────────────────────────────────────────────────

private val SIZE_STEPS = listOf(-10, -5, 5, 10)
/**
 * Cycles DAY → NIGHT → AUTOMATIC → DAY; SCHEDULE also leads to DAY, so a tap leaves it and the
 * cycle never returns to SCHEDULE.
 */
fun nextDayNight(current: DayNight): DayNight = when (current) {
    DayNight.DAY -> DayNight.NIGHT
    DayNight.NIGHT -> DayNight.AUTOMATIC
    DayNight.AUTOMATIC, DayNight.SCHEDULE -> DayNight.DAY
}
/**
 * Wraps to 0 after the last level: with steps = 4 the sequence is 0, 1, 2, 3, 0. Kotlin's mod
 * keeps the result non-negative even for a negative current (for example -3 with 4 steps gives 2);
 * steps must be non-zero, since mod by zero throws ArithmeticException.
 */
fun nextDimLevel(current: Int, steps: Int): Int = (current + 1).mod(steps)

/** The idle floating bubble. */
@Composable
fun SwitcherBubble(modifier: Modifier = Modifier) {
    // The bubble fills whatever size the caller's modifier gives it, clipped to a circle over an
    // 86%-opaque container colour with the glass border.
    val scheme = MaterialTheme.colorScheme
    val ct = CarLinkTokens.colors
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(scheme.surfaceContainerHigh.copy(alpha = 0.86f))
            .border(glassBorder(), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The mark takes half the bubble's width and height and is centred by the Box's content
        // alignment.
        CarLinkMark(Modifier.fillMaxSize(0.5f))
    }
}

/**
 * The open switcher panel: a scrim that closes the panel on tap, holding the card at the
 * configured edge, 420dp wide (600dp in the car profile) and capped to the available size.
 */
@Composable
fun SwitcherOverlay(ui: SwitcherUi, actions: SwitcherActions, modifier: Modifier = Modifier) {
    // Padding tokens and the CAR profile decide the card width and the inset from the screen
    // edges.
    val dimens = CarLinkTokens.dimens
    val isCar = CarLinkTokens.profile == UiProfile.CAR
    // Scrim fades the controls behind the translucent panel; tap outside closes.
    val interaction = remember { MutableInteractionSource() }
    // Black at 50% alpha over the full available area, drawn under the card.
    val scrim = modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.5f))
    // Remembered per actions instance, so the scrim's click lambda stays the same object across
    // recompositions until a different actions object arrives.
    val close = remember(actions) { actions::close }
    // The clickable sits before both paddings, so the safe-area inset and gutter are part of the
    // tap-to-close area; maxWidth and maxHeight inside are measured after both paddings are
    // removed.
    BoxWithConstraints(
        modifier = scrim
            .clickable(interactionSource = interaction, indication = null, onClick = close)
            .padding(ui.safePadding)
            .padding(dimens.gutter),
    ) {
        // Example: on the phone profile with 360dp available the card is 360dp wide; on the car
        // profile with 800dp available it is 600dp.
        val cardWidth = (if (isCar) 600.dp else 420.dp).coerceAtMost(maxWidth)
        // Edge.LEFT puts the card at the vertical centre of the start side; any other edge value
        // puts it at the centre of the end side. heightIn(max) lets a short page stay short while
        // a tall one is capped to the space left.
        SwitcherCard(
            ui,
            actions,
            Modifier
                .align(if (ui.edge == Edge.LEFT) Alignment.CenterStart else Alignment.CenterEnd)
                .width(cardWidth)
                .heightIn(max = maxHeight),
        )
    }
}

/**
 * Renders the 3-page switcher panel. Uses the app's premium tokens (CarLinkTokens,
 * glassBorder) for theming.
 *
 * The `modifier` is applied to the card's FRAME (not the sheet): the card keeps its size
 * regardless of which page it shows, and long custom-size lists scroll INSIDE it rather than
 * growing taller.
 */
@Composable
fun SwitcherPanel(
    ui: SwitcherUi,
    actions: SwitcherActions,
    modifier: Modifier = Modifier,
) {
    val c = CarLinkTokens.colors

    // One card container for all 3 pages. A Crossfade swaps page content while the frame
    // itself stays put.
    SwitcherCard(ui = ui, actions = actions, modifier = modifier)
}

/**
 * Draws the one frame shared by all pages and swaps its content by ui.page; the caller's modifier
 * sizes the frame, so the frame does not change with the page shown.
 */
@Composable
private fun SwitcherCard(
    ui: SwitcherUi,
    actions: SwitcherActions,
    modifier: Modifier,
) {
    val c = CarLinkTokens.colors
    val shape = MaterialTheme.shapes.extraLarge
    // With reduced motion the crossfade lasts 0 ms, so pages swap at once instead of over
    // CarMotion.MEDIUM.
    val reduceMotion = LocalReduceMotion.current
    // The empty tap detector consumes taps that land on the card itself, so they do not fall
    // through to the scrim's clickable and close the overlay.
    Box(
        modifier =
            modifier
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .border(glassBorder(), shape)
                .pointerInput(Unit) { detectTapGestures(onTap = {}) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Crossfade keeps the card's SIZE constant while switching pages (it animates the
        // content overlay, never the container frame).
        Crossfade(targetState = ui.page, animationSpec = tween(durationMillis = if (reduceMotion) 0 else CarMotion.MEDIUM), label = "page") { page ->
            // verticalScroll: pages anchor to the card's top; anything taller than the
            // card scrolls inside it instead of pushing the card taller.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(CarLinkTokens.dimens.gutter * 1.25f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Branches on the Crossfade's page argument rather than ui.page, so the page
                // fading out keeps drawing its own content. Each page gets its own scroll state,
                // and state remembered inside a page is dropped once that page leaves and the fade
                // ends.
                when (page) {
                    SwitcherPage.MAIN -> MainPage(ui, actions)
                    SwitcherPage.CONNECTION_TYPE -> ConnectionTypePage(ui, actions)
                    SwitcherPage.CUSTOM_SIZE -> CustomSizePage(ui, actions)
                }
            }
        }
    }
}

@Composable
private fun MainPage(ui: SwitcherUi, actions: SwitcherActions) {
    // Builds the main page top to bottom: header, transport, quick toggles, switch targets,
    // connection-type entry, interface size, then the footer buttons.
    val dim = CarLinkTokens.dimens
    val scheme = MaterialTheme.colorScheme
    val extra = CarLinkTokens.colors
    // A non-null switchingTo holds the address of the phone being switched to; while it is set,
    // toggles, phone rows, the network entry, size controls and the footer all dim and ignore
    // taps.
    val switching = ui.switchingTo != null

    // ── Header: identity (left) + X (right), then the transport badge beneath.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The iPhone drawable is shown for the CarPlay engine and the Android drawable for any
        // other engine.
        IconTile(
            if (ui.engine == Engine.CARPLAY) R.drawable.carlink_ic_phone_iphone else R.drawable.carlink_ic_android,
            tint = extra.success,
            size = dim.avatarRow,
        )
        Spacer(Modifier.width(dim.gutter))
        // The weighted column takes whatever width the icon and close button leave, so long names
        // ellipsize instead of pushing the close button off the row.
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
                // The status dot is 12dp on the car profile and 8dp otherwise, always in the
                // success colour.
                Box(
                    Modifier
                        .size(if (CarLinkTokens.profile == UiProfile.CAR) 12.dp else 8.dp)
                        .clip(CircleShape)
                        .background(extra.success),
                )
                Spacer(Modifier.width(8.dp))
                // The delegate reads the elapsed state, so this text recomposes as
                // connectedSince's elapsed time advances.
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
        // Closes the panel the same way a tap on the scrim does.
        RoundGlassButton(R.drawable.carlink_ic_close, stringResource(R.string.carlink_switcher_close), actions::close)
    }

    // ── Transport: icon + label.
    Spacer(Modifier.height(10.dp))
    // Icon and label both come from the same transport and path pair, so they always describe the
    // same link.
    TransportBadge(
        icon = transportIcon(ui.transport, ui.path),
        text = transportLabel(ui.transport, ui.path),
        tint = extra.success,
        style = MaterialTheme.typography.labelLarge,
    )

    // ── Quick toggles, disabled while a switch is in progress.
    Spacer(Modifier.height(dim.gutter))
    // Passing !switching makes every quick tile ignore taps and dim to half opacity during a
    // switch.
    QuickToggles(ui, actions, enabled = !switching)

    // ── Switch device: the other paired phones, else an empty-state card.
    Spacer(Modifier.height(dim.gutter * 1.25f))
    Eyebrow(stringResource(R.string.carlink_switcher_switch_title))
    Spacer(Modifier.height(10.dp))
    // With no other phones, a single card explains the empty state in place of the list.
    if (ui.otherPhones.isEmpty()) {
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            content = { NoPhonesContent(scheme) },
        )
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(dim.targetGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // While the session runs over USB, the cable belongs to the current phone kind, so that kind
            // does not count as plugged for the other phones.
            val pluggedOthers = if (ui.transport == Transport.USB) {
                // Example: a USB CarPlay session with usbKinds = {IPHONE, ANDROID} leaves
                // {ANDROID}, so another iPhone shows as wireless while an Android phone shows as
                // plugged in; on a wireless session both kinds pass unchanged.
                ui.usbKinds - if (ui.engine == Engine.CARPLAY) PhoneKind.IPHONE else PhoneKind.ANDROID
            } else {
                ui.usbKinds
            }
            // A row is marked as the one being switched to when its address equals switchingTo
            // with a case-sensitive comparison; all rows are disabled while any switch runs.
            for (phone in ui.otherPhones) {
                // The row only forwards the chosen phone; starting the switch and setting
                // switchingTo are left to actions.switchTo.
                PhoneRow(
                    phone = phone,
                    switchingThis = ui.switchingTo == phone.address,
                    enabled = !switching,
                    plugged = phone.kind in pluggedOthers,
                    onClick = { actions.switchTo(phone) },
                )
            }
        }
    }

    // ── Entry to the connection-type page.
    Spacer(Modifier.height(dim.gutter))
    // The tap is checked against switching inside the lambda, so the card keeps an onClick but
    // does nothing and shows at half opacity while a switch runs.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (switching) 0.5f else 1f),
        shape = RoundedCornerShape(28.dp),
        onClick = {
            if (!switching) actions.showPage(SwitcherPage.CONNECTION_TYPE)
        },
        padding = PaddingValues(dim.gutter, 12.dp),
        content = { NetworkRowContent(dim, ui, scheme) },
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
        // The four presets appear in this fixed order; CUSTOM is not listed here and gets its own
        // row below.
        for (size in listOf(
            InterfaceSize.SMALL,
            InterfaceSize.MEDIUM,
            InterfaceSize.LARGE,
            InterfaceSize.EXTRA_LARGE,
        )) {
            val isSize = size == ui.interfaceSize
            // Without a resolver result every preset counts as allowed.
            val growsAllow = ui.sizesThatGrow?.contains(size) ?: true
            // A tap does nothing while switching, when the preset is already selected, or when the
            // resolver excludes it; only then is setInterfaceSize called.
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
                // Filling the card, which fills the row's shared intrinsic height, keeps a
                // one-line label centred in a card as tall as the one with two lines. Alphas
                // multiply: an excluded preset during a switch shows at 0.5 × 0.4 = 0.2.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .defaultMinSize(minHeight = dim.minTouch)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Up to two centred lines, so longer preset names wrap instead of being cut on
                    // narrow cards.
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
    // The custom row is highlighted only when the interface size is CUSTOM; the percentage itself
    // is shown inside the row.
    val isCustom = ui.interfaceSize == InterfaceSize.CUSTOM
    // A tap always opens the custom-size page, even when CUSTOM is already selected; the size is
    // only changed from that page.
    SelectableGlass(
        selected = isCustom,
        onClick = { if (!switching) actions.showPage(SwitcherPage.CUSTOM_SIZE) },
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (switching) 0.5f else 1f),
    ) {
        MainPageCustomSizeRow(dim, isCustom, scheme, ui)
    }
    Spacer(Modifier.height(6.dp))
    // The last allowed preset is used for the hint text; it is null when there is no resolver
    // result or the list is empty.
    val grow = ui.sizesThatGrow?.lastOrNull()
    // A pending size replaces the hint with a notice and a button that asks for the reconnect that
    // applies the change.
    if (ui.sizePending) {
        // A size change is pending until the phone reconnects.
        Text(
            stringResource(R.string.carlink_switcher_size_pending),
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(dim.targetGap))
        GlassButton(
            text = stringResource(R.string.carlink_switcher_size_reconnect),
            onClick = { if (!switching) actions.reconnectForSize() },
            modifier = Modifier.fillMaxWidth(),
            icon = R.drawable.carlink_ic_refresh,
        )
    } else {
        Text(
            when {
                // The upright hint appears only when fewer than four presets are allowed. Example:
                // [SMALL, MEDIUM] names MEDIUM's label; a null list, an empty list or all four
                // presets fall back to the generic reconnect text. grow being non-null means the
                // list is non-null here.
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
    val homeBtn: @Composable (Modifier) -> Unit = { MainPageHomeButton(switching, actions, it) }
    // Each slot takes the Modifier that decides its layout: full width in the column, equal weight
    // in the row.
    val disconnectBtn: @Composable (Modifier) -> Unit = { MainPageDisconnectButton(switching, actions, it) }
    // The car profile stacks the two buttons full-width; other profiles place them side by side at
    // equal widths.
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

/** Reads the elapsed time from its state. */
private fun elapsedMillis(elapsed: State<Long>): Long = elapsed.value

/** Empty state: two lines of text on the card's surface. */
@Composable
private fun BoxScope.NoPhonesContent(scheme: ColorScheme) {
    // The BoxScope receiver matches the content slot of GlassCard, so the call can be passed
    // directly as that card's content.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = stringResource(R.string.carlink_switcher_no_phones),
            style = MaterialTheme.typography.titleSmall,
            color = scheme.onSurface,
        )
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
    // The minimum touch height keeps the entry a usable tap target even when its two text lines
    // are short.
    Row(
        modifier = Modifier.defaultMinSize(minHeight = dimens.minTouch),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph and the label below both follow ui.method, the method chosen for the next
        // connection.
        RowGlyph(methodIcon(ui.method))
        Spacer(Modifier.width(dimens.gutter))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.carlink_home_network_sheet_title),
                style = MaterialTheme.typography.titleMedium,
                color = scheme.onSurface,
                maxLines = 1,
            )
            Text(
                text = connectionMethodLabel(ui.method),
                style = MaterialTheme.typography.titleSmall,
                color = scheme.primary,
                maxLines = 1,
            )
        }
        // The chevron is decorative, so it has no content description; it is drawn 4dp larger than
        // the tertiary icon size.
        Icon(
            painter = painterResource(R.drawable.carlink_ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(dimens.iconTertiary + 4.dp),
            tint = scheme.onSurfaceVariant,
        )
    }
}

/**
 * The custom-size entry row: a title that takes the free width, the current percentage only when
 * custom is selected, and a chevron.
 */
@Composable
internal fun MainPageCustomSizeRow(dimens: CarLinkDimens, custom: Boolean, scheme: ColorScheme, ui: SwitcherUi) {
    Row(
        modifier =
            Modifier
                .defaultMinSize(minHeight = dimens.minTouch)
                .padding(horizontal = dimens.gutter, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title turns primary together with the percentage when CUSTOM is the current size.
        Text(
            stringResource(R.string.carlink_switcher_custom_size),
            style = MaterialTheme.typography.titleSmall,
            color = if (custom) scheme.primary else scheme.onSurface,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        if (custom) {
            Text(
                customSizeLabel(ui.customSize),
                style = MaterialTheme.typography.titleSmall,
                color = scheme.primary,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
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
        icon = R.drawable.carlink_ic_home,
    )
}

@Composable
internal fun MainPageDisconnectButton(
    switching: Boolean,
    actions: SwitcherActions,
    m: Modifier,
) {
    // The switching value is captured when the button is composed, so a tap is judged by the state
    // of the latest composition.
    GlassButton(
        text = stringResource(R.string.carlink_home_disconnect),
        onClick = { if (!switching) actions.disconnect() },
        modifier = m,
        icon = R.drawable.carlink_ic_link_off,
    )
}

@Composable
private fun QuickToggles(
    ui: SwitcherUi,
    actions: SwitcherActions,
    enabled: Boolean,
) {
    val dim = CarLinkTokens.dimens
    // 50f / 100f is 0.5, the same half opacity used for dimmed controls elsewhere on the main
    // page.
    val gate = Modifier.alpha(if (enabled) 1f else 50f / 100f)

    // All three tiles take the height of the tallest one in the row.
    Row(
        modifier = gate.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(dim.targetGap),
        verticalAlignment = Alignment.Top,
    ) {
        // The night tile is highlighted for DAY, NIGHT and SCHEDULE and not for AUTOMATIC. Its
        // lambda is rebuilt when enabled or actions changes, and enabled is checked again inside.
        QuickTile(
            icon = dayNightIcon(ui.dayNight),
            label = stringResource(R.string.carlink_switcher_night),
            value = dayNightLabel(ui.dayNight),
            active = ui.dayNight != DayNight.AUTOMATIC,
            onClick = remember(enabled, actions) { { if (enabled) actions.cycleDayNight() } },
            modifier = Modifier.weight(1f),
        )

        // Level 0 shows the off text and no highlight; a positive level shows its number and
        // highlights the tile.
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

        // The stereo-home tile is never highlighted; it only opens the stereo's launcher through
        // actions.
        QuickTile(
            icon = R.drawable.carlink_ic_home,
            label = stringResource(R.string.carlink_switcher_stereo_home),
            value = stringResource(R.string.carlink_switcher_stereo_home_value),
            active = false,
            onClick = remember(enabled, actions) { { if (enabled) actions.openStereoLauncher() } },
            modifier = Modifier.weight(1f),
        )
    }
    Spacer(Modifier.height(6.dp))
    // This hint under the tiles is shown whether the tiles are enabled or not.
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
    // The tile acts as a plain button; its selected flag only shows whether the control is active.
    val cs = MaterialTheme.colorScheme
    val dim = CarLinkTokens.dimens
    SelectableGlass(
        // No content description on the tile itself: the label and value are shown inside it.
        selected = active,
        onClick = onClick,
        modifier = modifier.fillMaxHeight(),
        role = Role.Button,
    ) {
        // Icon, label and value all come from the caller, so each quick control decides its own
        // text and highlight.
        QuickTileContent(dim, icon, active, cs, label, value)
    }
}

@Composable
private fun QuickTileContent(
    dimens: CarLinkDimens,
    icon: Int,
    active: Boolean,
    scheme: ColorScheme,
    label: String,
    value: String,
) {
    // The column fills the tile's width and centres its items; the minimum touch height keeps
    // tiles with short text tappable.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = dimens.minTouch)
                .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, since the label and value below carry the meaning; it turns
        // primary when the control is active.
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
    // The switching text is looked up once here and shared by the semantics block and the row's
    // subtitle.
    val dimens = CarLinkTokens.dimens
    val scheme = MaterialTheme.colorScheme
    // Hoist the localized string before the semantics block: stringResource is a
    // composable lookup and stateDescription takes a plain String.
    val switchingText = stringResource(R.string.carlink_switcher_switching)
    // The row performing the switch stays fully opaque while every other row dims to 0.5.
    GlassCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .alpha(if (enabled || switchingThis) 1f else 0.5f)
                .then(
                    // Announce the switch on this row via its state description.
                    if (switchingThis) {
                        // Only the row being switched to gets the state description; other rows
                        // add an empty Modifier.
                        Modifier.semantics { stateDescription = switchingText }
                    } else {
                        Modifier
                    },
                ),
        onClick = if (enabled) onClick else null,
        shape = RoundedCornerShape(28.dp),
        padding = PaddingValues(horizontal = dimens.gutter, vertical = 12.dp),
    ) {
        // When enabled is false the card gets a null onClick, so the row cannot be tapped at all
        // rather than ignoring the tap.
        PhoneRowContent(dimens, phone, switchingThis, scheme, enabled, switchingText, plugged)
    }
}

/**
 * Content of a paired phone's row inside its glass card: the phone icon, the name and
 * engine subtitle, the transport indicator, and the switching or action indicator.
 */
@Composable
private fun PhoneRowContent(
    dimens: CarLinkDimens,
    phone: PairedPhone,
    switchingThis: Boolean,
    scheme: ColorScheme,
    enabled: Boolean,
    switchingText: String,
    plugged: Boolean,
) {
    Row(
        modifier = Modifier.defaultMinSize(minHeight = dimens.minTouch),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The phone icon is tinted primary only while this row is being switched to; otherwise no
        // tint is passed.
        IconTile(
            phoneIcon(phone.kind),
            tint = if (switchingThis) scheme.primary else null,
            size = dimens.avatarRow,
        )
        Spacer(Modifier.width(dimens.gutter))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = isolate(phone.name),
                color = scheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            // Subtitle order: the switching text while switching to this phone, else the engine
            // name for the phone's kind, else an empty string when the kind has no engine.
            Text(
                text = if (switchingThis) switchingText else phone.kind.engine?.let { engineName(it) } ?: "",
                color = if (switchingThis) scheme.primary else scheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The transport line is hidden while this phone is being switched to.
            if (!switchingThis) {
                // A plugged phone shows the USB icon and the plugged-in label in primary; any
                // other phone shows the wireless icon and label in the muted colour.
                TransportInline(
                    if (plugged) R.drawable.carlink_ic_usb else transportIcon(Transport.WIRELESS),
                    stringResource(
                        if (plugged) R.string.carlink_transport_plugged_in else R.string.carlink_transport_wireless,
                    ),
                    if (plugged) scheme.primary else scheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // A spinner only when switching and motion is allowed; otherwise a static sync icon.
        val showSpinner = if (switchingThis) !LocalReduceMotion.current else false
        // Three outcomes: spinner while switching with motion; the switch action text when not
        // switching, primary if enabled; a static sync icon while switching with reduced motion.
        if (showSpinner) {
            CircularProgressIndicator(
                modifier = Modifier.size(dimens.iconSecondary),
                color = scheme.primary,
                strokeWidth = 3.dp,
            )
        } else if (!switchingThis) {
            Text(
                text = stringResource(R.string.carlink_home_switch_action),
                color = if (enabled) scheme.primary else scheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        } else {
            Icon(
                painter = painterResource(R.drawable.carlink_ic_sync),
                contentDescription = null,
                modifier = Modifier.size(dimens.iconSecondary),
                tint = scheme.primary,
            )
        }
    }
}

/**
 * Switcher page that lets the user pick the [ConnectionMethod] used for the next connection,
 * shown as a radio-style list of selectable glass cards with a back button to the main page.
 */
@Composable
private fun ConnectionTypePage(
    ui: SwitcherUi,
    actions: SwitcherActions,
) {
    // Builds the connection-type page: a back button and heading, a note that the choice applies
    // to the next connection, then one radio card per method.
    val d = CarLinkTokens.dimens
    val colors = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Back only changes the page; the method chosen stays as set.
        RoundGlassButton(R.drawable.carlink_ic_arrow_back, stringResource(R.string.carlink_switcher_back)) {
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
    // The tag is drawn with no arguments, so it is the same whichever method is selected.
    NextConnectionTag()
    Spacer(Modifier.height(d.gutter))
    Column(verticalArrangement = Arrangement.spacedBy(d.targetGap)) {
        // Every ConnectionMethod value gets a card in declaration order; tapping any card,
        // including the selected one, calls setConnectionMethod.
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
                    // The glyph switches to primary on the selected method so the choice is
                    // visible before the radio icon is read.
                    RowGlyph(methodIcon(method), if (selected) colors.primary else colors.onSurface)
                    Spacer(Modifier.width(d.gutter))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            connectionMethodLabel(method),
                            color = colors.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Each method's detail text comes from methodDetail, so every method has a
                        // second line under its label.
                        Text(
                            stringResource(methodDetail(method)),
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // The radio icon is decorative; selection is exposed through the card's
                    // selected flag and RadioButton role.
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

/**
 * Formats a whole percentage through the size-percent string resource; used by both the main page
 * row and the custom-size page.
 */
@Composable
private fun customSizeLabel(value: Int) = stringResource(R.string.carlink_switcher_size_percent, value)

@Composable
private fun CustomSizePage(ui: SwitcherUi, actions: SwitcherActions) {
    // Shows the draft percentage for the active engine, lets the user change it in fixed steps
    // within that engine's range, and sends it only when Apply is tapped.
    val dimens = CarLinkTokens.dimens
    val colors = MaterialTheme.colorScheme
    val isCarPlay = ui.engine == Engine.CARPLAY
    // CarPlay sessions use the CarPlay policy's range; every other engine uses the Android Auto
    // session range.
    val range = if (isCarPlay) CarPlaySettingsPolicy.CUSTOM_PERCENT_RANGE else AaSessionSettings.CUSTOM_PERCENT_RANGE
    // The draft is seeded once each time the page is entered and clamped into range, so a stored
    // value below the range starts at its lower bound. Since remember has no key, later changes to
    // ui.customSize do not reset an open draft.
    val value = remember { mutableIntStateOf(ui.customSize.coerceIn(range)) }

    // Header: back button and page title.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Going back drops the draft unsent; it is seeded again from ui.customSize on the next
        // visit.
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
    // The explanation text differs by engine, matching the range chosen above.
    Text(
        stringResource(
            if (isCarPlay) R.string.carlink_switcher_custom_size_carplay
            else R.string.carlink_switcher_custom_size_aa,
        ),
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(dimens.gutter))
    // Reads the draft state, so the large label recomposes after every step button tap.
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
        // One button per step, labelled −10, −5, +5 and +10; negatives use the Unicode minus sign
        // instead of a hyphen.
        SIZE_STEPS.forEach { step ->
            val label = if (step > 0) "+$step" else "\u2212${-step}" // minus sign for negatives
            // Each tap moves the draft by its step and clamps it, so repeated taps stop at the
            // range's ends.
            GlassButton(label, { customSizeStep(range, value, step) }, Modifier.weight(1f))
        }
    }
    Spacer(Modifier.height(dimens.gutter))
    // Apply is the only path that sends the draft; the value is read at tap time, so it carries
    // every step taken so far.
    GlassButton(stringResource(R.string.carlink_switcher_custom_size_apply), { commitCustomSize(actions, value) }, Modifier.fillMaxWidth())
    Spacer(Modifier.height(6.dp))
    // Notes that applying the size causes a reconnect.
    Text(
        stringResource(R.string.carlink_switcher_size_reconnects),
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Reads the current custom-size value. */
private inline fun customSizeValue(value: MutableIntState): Int = value.intValue

/**
 * The one place that writes the draft state, so every change triggers recomposition of its
 * readers.
 */
private inline fun setCustomSizeValue(value: MutableIntState, newValue: Int) {
    value.intValue = newValue
}

/** Moves the custom-size value by [by], clamped to [range]. */
private fun customSizeStep(range: IntRange, value: MutableIntState, by: Int) {
    // For a range of 50..100 and a draft of 97, a +5 step gives 102, which is clamped to 100; a
    // −10 step from 55 gives 45, clamped to 50.
    setCustomSizeValue(value, (customSizeValue(value) + by).coerceIn(range))
}

/**
 * Passes the draft unchanged; it is already inside the engine's range because seeding and every
 * step clamp it.
 */
private fun commitCustomSize(actions: SwitcherActions, value: MutableIntState) {
    actions.setCustomSize(customSizeValue(value))
}

/**
 * Maps each connection method to its detail string; the when covers every value, so a new
 * ConnectionMethod needs an entry here.
 */
private fun methodDetail(method: ConnectionMethod): Int =
    when (method) {
        ConnectionMethod.AUTOMATIC -> R.string.carlink_settings_method_auto_detail
        ConnectionMethod.SAME_WIFI -> R.string.carlink_settings_method_same_wifi_detail
        ConnectionMethod.CAR_HOTSPOT -> R.string.carlink_settings_method_hotspot_detail
        ConnectionMethod.WIFI_DIRECT -> R.string.carlink_settings_method_direct_detail
        ConnectionMethod.HEADUNIT_SERVER -> R.string.carlink_settings_method_server_detail
    }

/** Known phones other than the current one (matched by address, or by name when no address is known). */
fun switchCandidates(phones: List<PairedPhone>, currentAddress: String?, currentName: String?): List<PairedPhone> =
    phones.filter { phone ->
        phone.kind != PhoneKind.UNKNOWN &&
            !(
                if (currentAddress !=
                    null
                ) {
                    // Phones of UNKNOWN kind are always left out. With a current address, a phone
                    // is left out only when its address matches ignoring case; names are then
                    // ignored, so another phone with the same name still appears.
                    phone.address.equals(currentAddress, true)
                } else {
                    // Without a current address, a phone is left out only when its name equals the
                    // current name exactly; when both are null, only UNKNOWN-kind phones are
                    // removed.
                    currentName != null && phone.name == currentName
                }
            )
    }
