/*
 * Renders a sheet listing the paired phones from HomeUi, with a transport chip, a pin toggle and a
 * forget button on each row, followed by rows for starting a new connection and adding a phone.
 * Row taps go through choose, which either fills one of the sheet's local dialog states (askKind,
 * confirmSwitch) or calls HomeActions and closes the sheet through onDismiss. The four dialogs are
 * composed after GlassSheet and shown whenever their state is set, so any of them can sit on top
 * of the open sheet. The pinned phone is the one piece of state written outside the sheet: it is
 * saved to CarLinkPreferences the moment it changes.
 */
package com.privinor.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.phoneIcon
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.premium.GlassSheet
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.premium.SheetHeader
import com.privinor.app.ui.premium.TransportInline
import com.privinor.app.ui.premium.transportIcon
import com.privinor.app.ui.premium.transportLabel
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkStage
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone

/**
 * Phone management sheet: lists the paired phones with their transport
 * status, lets the user connect, pin, forget or add a phone.
 */
@Composable
fun PhonesSheet(
    ui: HomeUi,
    actions: HomeActions,
    onDismiss: () -> Unit,
) {
    val dimens = CarLinkTokens.dimens
    val colors = CarLinkTokens.colors
    val scheme = MaterialTheme.colorScheme
    // The car profile only changes row padding in this sheet: 16.dp of vertical padding instead of
    // 10.dp on every clickable row.
    val car = CarLinkTokens.profile == UiProfile.CAR
    // A phone picked while unclassified waits here for its kind to be named.
    var askKind by remember { mutableStateOf<PairedPhone?>(null) }
    // Tapping a DIFFERENT named phone while streaming asks first — one tap
    // must not silently end the current stream.
    var confirmSwitch by remember { mutableStateOf<PairedPhone?>(null) }
    // Remove needs a second tap.
    var confirmForget by remember { mutableStateOf<PairedPhone?>(null) }
    // With a Bluetooth module, "Add a phone" shows pairing guidance instead
    // of starting pairing directly.
    var showModulePairing by remember { mutableStateOf(false) }
    // Preferred phone, stored as the phone's address; null = no preference.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keyed on context, so the preferences object is built once per context rather than on each
    // recomposition.
    val preferences = remember(context) { com.privinor.core.settings.CarLinkPreferences(context) }
    // remember has no key here, so the stored preferred address is read only on first composition;
    // after that only the pin button changes it, writing both this state and the preference.
    var preferred by remember { mutableStateOf(preferences.preferredPhone) }
    // live requires the CONNECTED stage exactly. It decides only which branch choose takes, while
    // the row chips use link.isActive instead.
    val live = ui.home.link.stage == LinkStage.CONNECTED

    GlassSheet(onDismiss = onDismiss) {
        SheetHeader(
            title = stringResource(R.string.carlink_home_phones_title),
            body = stringResource(R.string.carlink_home_phones_hint),
        )
        Spacer(Modifier.height(dimens.gutter))

        // The card has zero padding so that rows and hairline dividers reach its edges; each row
        // adds its own gutter padding.
        val panelShape = statusPanelShape()
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            padding = androidx.compose.foundation.layout.PaddingValues(0.dp),
            shape = panelShape,
        ) {
            // A single column holds, in order, the paired-phone rows, the optional module rows and
            // the add row, with dividers between them.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A divider goes before every phone row except the first, so the list never starts
                // with a hairline.
                ui.home.phones.forEachIndexed { index, phone ->
                    if (index > 0) {
                        // gutter * 2 + avatarRow matches the row's start padding, icon tile and
                        // spacer, so the divider starts under the text column and not under the
                        // icon.
                        val leadInset = dimens.gutter * 2 + dimens.avatarRow
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        start = leadInset,
                                        end = dimens.gutter,
                                    ).height(1.dp)
                                    .background(colors.hairline),
                        )
                    }
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = dimens.rowTwoLine)
                                .clickable(role = Role.Button) {
                                    // Dialog state reaches choose through setter lambdas, so
                                    // choose can stay a plain function outside composition.
                                    choose(live, actions, onDismiss, { askKind = it }, ui, { confirmSwitch = it }, phone)
                                }.padding(
                                    horizontal = dimens.gutter,
                                    vertical = if (car) 16.dp else 10.dp,
                                ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A connected phone gets the success tint; null keeps IconTile's default
                        // tint.
                        IconTile(
                            icon = phoneIcon(phone.kind),
                            tint = if (phone.connected) colors.success else null,
                            size = dimens.avatarRow,
                        )
                        Spacer(Modifier.width(dimens.gutter))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                text = isolate(phone.name),
                                style = MaterialTheme.typography.titleMedium,
                                color = scheme.onSurface,
                                maxLines = 1,
                                overflow =
                                    androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            )
                            // Same-named phones are told apart by the tail
                            // of their address; a unique name stays clean.
                            val kindLabel =
                                phone.kind.engine?.let { engineName(it) }
                                    ?: stringResource(R.string.carlink_home_kind_title)
                            // twins counts every paired phone that shares this name, this one
                            // included. With two phones named "Pixel", twins is 2, so both
                            // subtitles append the last five characters of their address to the
                            // kind label. A phone with a unique name shows only the kind label.
                            val twins = ui.home.phones.count { it.name == phone.name }
                            val subtitle =
                                if (twins > 1) "$kindLabel · ${phone.address.takeLast(5)}" else kindLabel
                            Text(
                                text = subtitle,
                                style = MaterialTheme.typography.bodyMedium,
                                color = scheme.onSurfaceVariant,
                                maxLines = 2,
                            )
                            // The transport null check matters: it is what makes the transport!!
                            // in the first chip branch below reach only a non-null value.
                            val linkPath =
                                ui.home.link.isActive &&
                                    isCurrent(ui, phone) &&
                                    ui.home.link.transport != null
                            // Phone kind of the live engine, used to keep the
                            // "plugged in" chip off the phone already
                            // streaming over USB.
                            val activeKind =
                                when (ui.home.link.engine) {
                                    // Maps the live engine back to a phone kind so it can be
                                    // compared with each row's PhoneKind.
                                    Engine.CARPLAY -> PhoneKind.IPHONE
                                    Engine.ANDROID_AUTO -> PhoneKind.ANDROID
                                    null -> null
                                }
                            // Example: usbKinds contains IPHONE and a CarPlay link runs over USB.
                            // activeKind is then IPHONE, so every iPhone row loses the plugged-in
                            // chip. The current iPhone shows the connected chip through linkPath,
                            // and any other iPhone falls back to the wireless chip. With no active
                            // link, every phone whose kind is in usbKinds shows plugged-in.
                            val pluggedIn =
                                phone.kind in ui.home.usbKinds &&
                                    !(ui.home.link.isActive &&
                                        ui.home.link.transport == Transport.USB &&
                                        phone.kind == activeKind)
                            // Branch order sets priority: the live link chip beats plugged-in, and
                            // the wireless chip is the fallback whenever neither applies.
                            val (chipIcon, chipLabel, chipTint) =
                                when {
                                    // The label joins the connected eyebrow text with the
                                    // transport label, and both transportIcon and transportLabel
                                    // also take the network path when ui.network is present.
                                    linkPath ->
                                        Triple(
                                            transportIcon(
                                                ui.home.link.transport,
                                                ui.network?.path,
                                            ),
                                            stringResource(
                                                R.string.carlink_transport_with_path,
                                                stringResource(R.string.carlink_home_eyebrow_connected),
                                                transportLabel(
                                                    ui.home.link.transport!!,
                                                    ui.network?.path,
                                                ),
                                            ),
                                            colors.success,
                                        )
                                    pluggedIn ->
                                        Triple(
                                            R.drawable.carlink_ic_usb,
                                            stringResource(R.string.carlink_transport_plugged_in),
                                            scheme.primary,
                                        )
                                    else ->
                                        Triple(
                                            transportIcon(com.privinor.core.core.Transport.WIRELESS),
                                            stringResource(R.string.carlink_transport_wireless),
                                            scheme.onSurfaceVariant,
                                        )
                                }
                            Spacer(Modifier.height(2.dp))
                            // The chip sits 2.dp under the subtitle inside the weighted text
                            // column, so it shrinks together with the name and subtitle.
                            TransportInline(chipIcon, chipLabel, chipTint)
                        }
                        Spacer(Modifier.width(12.dp))
                        // Only a phone with a known engine can be pinned;
                        // selecting the pinned phone again clears it.
                        if (phone.kind.engine != null) {
                            // The match ignores case. When nothing is pinned, preferred is null,
                            // equals returns false, and the button offers to pin.
                            val pinned = phone.address.equals(preferred, ignoreCase = true)
                            // Each tap flips the pin: a pinned phone is cleared to null, otherwise
                            // this phone's address replaces whichever phone was pinned, so at most
                            // one address is stored. Setting the state relabels the button on
                            // recomposition.
                            androidx.compose.material3.TextButton(
                                onClick = {
                                    preferred = if (pinned) null else phone.address
                                    preferences.preferredPhone = preferred
                                },
                            ) {
                                Text(
                                    stringResource(
                                        if (pinned) {
                                            R.string.j8_phone_preferred
                                        } else {
                                            R.string.j8_phone_prefer
                                        },
                                    ),
                                )
                            }
                        }
                        // Forgetting asks for confirmation first.
                        androidx.compose.material3.IconButton(
                            onClick = { confirmForget = phone },
                            modifier = Modifier.size(dimens.minTouch),
                        ) {
                            // The icon's content description reuses the forget dialog's title with
                            // the phone name, so screen readers announce the same action the
                            // dialog confirms.
                            Icon(
                                painterResource(R.drawable.carlink_ic_delete),
                                contentDescription =
                                    stringResource(R.string.carlink_home_forget_title, phone.name),
                                modifier = Modifier.size(dimens.iconTertiary),
                                tint = scheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // With a Bluetooth module, offer a new connection for each
                // phone kind.
                if (ui.bluetoothViaModule) {
                    // Both kind rows appear whenever a module is in use, whatever phones are
                    // already paired, and each gets its own leading divider.
                    listOf(
                        PhoneKind.IPHONE to R.string.carlink_home_new_iphone,
                        PhoneKind.ANDROID to R.string.carlink_home_new_android,
                    ).forEach { (kind, label) ->
                        val leadInsetAdd = dimens.gutter * 2 + dimens.avatarRow
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        start = leadInsetAdd,
                                        end = dimens.gutter,
                                    ).height(1.dp)
                                    .background(colors.hairline),
                        )
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = dimens.rowTwoLine)
                                    .clickable(role = Role.Button) {
                                        // A tap starts a new connection for that kind and closes
                                        // the sheet at once, without passing through choose or any
                                        // dialog.
                                        actions.connectNew(kind)
                                        onDismiss()
                                    }.padding(
                                        horizontal = dimens.gutter,
                                        vertical = if (car) 16.dp else 10.dp,
                                    ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            IconTile(
                                icon = phoneIcon(kind),
                                size = dimens.avatarRow,
                            )
                            Spacer(Modifier.width(dimens.gutter))
                            Text(
                                text = stringResource(label),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                                color = scheme.onSurface,
                            )
                        }
                    }
                }
                val leadInset2 = dimens.gutter * 2 + dimens.avatarRow
                // The divider above the add row is drawn only when some row sits above it: at
                // least one paired phone or the module rows.
                if (ui.home.phones.isNotEmpty() || ui.bluetoothViaModule) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = leadInset2,
                                    end = dimens.gutter,
                                ).height(1.dp)
                                .background(colors.hairline),
                    )
                }
                // Add action — last row inside the panel.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = dimens.rowTwoLine)
                            .clickable(role = Role.Button) {
                                // With a module, the tap only opens the guidance dialog and the
                                // sheet stays open beneath it. Otherwise pairing starts and the
                                // sheet closes.
                                if (ui.bluetoothViaModule) {
                                    showModulePairing = true
                                } else {
                                    actions.pairPhone()
                                    onDismiss()
                                }
                            }.padding(
                                horizontal = dimens.gutter,
                                vertical = if (car) 16.dp else 10.dp,
                            ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconTile(
                        icon = R.drawable.carlink_ic_add,
                        tint = androidx.compose.ui.graphics.Color(scheme.primary.value),
                        size = dimens.avatarRow,
                    )
                    Spacer(Modifier.width(dimens.gutter))
                    Text(
                        text = stringResource(R.string.carlink_home_add_phone),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = scheme.primary,
                    )
                }
            }
        }

    }

    // This dialog and the ones after it are composed outside GlassSheet, so they draw over the
    // sheet. Each is shown only while its state is set.
    if (showModulePairing) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showModulePairing = false },
            confirmButton = {
                com.privinor.app.ui.premium
                    .GlassButton(
                        onClick = { showModulePairing = false },
                        text = stringResource(R.string.carlink_home_cable_ok),
                    )
            },
            title = {},
            text = {},
            containerColor = scheme.surfaceContainerHigh,
        )
    }

    // Forgetting happens only from the confirm button. Cancel and outside taps just clear
    // confirmForget, leaving the phone paired.
    confirmForget?.let { target ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { confirmForget = null },
            confirmButton = {
                com.privinor.app.ui.premium
                    .GlassButton(
                        onClick = {
                            actions.forgetPhone(target)
                            confirmForget = null
                        },
                        text = stringResource(R.string.carlink_home_forget_action),
                    )
            },
            dismissButton = {
                com.privinor.app.ui.premium
                    .GlassButton(
                        onClick = { confirmForget = null },
                        text = stringResource(R.string.carlink_home_cancel),
                    )
            },
            title = {
                Text(
                    text = stringResource(R.string.carlink_home_forget_title, target.name),
                )
            },
            text = {},
            containerColor = scheme.surfaceContainerHigh,
        )
    }

    // Each button saves the chosen kind through setPhoneKind and then re-runs choose with a copy
    // that carries that kind. The tap therefore continues without waiting for ui to reflect the
    // change, and because the copy is no longer UNKNOWN, choose cannot send it back to this
    // dialog. live and ui are the values captured when this dialog was composed.
    askKind?.let { phone ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { askKind = null },
            confirmButton = {
                com.privinor.app.ui.premium
                    .IonButton(
                        stringResource(R.string.carlink_home_kind_iphone),
                        onClick = {
                            actions.setPhoneKind(phone, PhoneKind.IPHONE)
                            askKind = null
                            choose(
                                live,
                                actions,
                                onDismiss,
                                { askKind = it },
                                ui,
                                { confirmSwitch = it },
                                phone.copy(kind = PhoneKind.IPHONE),
                            )
                        },
                    )
            },
            dismissButton = {
                com.privinor.app.ui.premium
                    .GlassButton(
                        stringResource(R.string.carlink_home_kind_android),
                        onClick = {
                            actions.setPhoneKind(phone, PhoneKind.ANDROID)
                            askKind = null
                            choose(
                                live,
                                actions,
                                onDismiss,
                                { askKind = it },
                                ui,
                                { confirmSwitch = it },
                                phone.copy(kind = PhoneKind.ANDROID),
                            )
                        },
                    )
            },
            title = {},
            text = {
                Text(isolate(phone.name))
            },
            containerColor = scheme.surfaceContainerHigh,
        )
    }

    // Confirming clears the dialog state first, then switches to the target and closes the sheet.
    // Cancel and outside taps only clear the state, so the current stream keeps running.
    confirmSwitch?.let { target ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { confirmSwitch = null },
            confirmButton = {
                com.privinor.app.ui.premium
                    .IonButton(
                        stringResource(R.string.carlink_home_switch_action),
                        onClick = {
                            confirmSwitch = null
                            actions.switchTo(target)
                            onDismiss()
                        },
                    )
            },
            dismissButton = {
                com.privinor.app.ui.premium
                    .GlassButton(
                        stringResource(R.string.carlink_home_cancel),
                        onClick = {
                            confirmSwitch = null
                        },
                    )
            },
            title = {
                Text(
                    text =
                        stringResource(
                            R.string.carlink_home_switch_title,
                            isolate(target.name),
                        ),
                )
            },
            text = {
                Text(
                    stringResource(R.string.carlink_home_switch_body, ui.home.link.engine?.let { engineName(it) } ?: ""),
                )
            },
            containerColor = scheme.surfaceContainerHigh,
        )
    }
}

/**
 * Whether [phone] is the phone on the live link. A head-reported address
 * decides alone; without one, the phone must carry the link's phone name
 * and be the only paired phone with that name.
 */
private fun isCurrent(
    ui: HomeUi,
    phone: PairedPhone,
): Boolean {
    // When the head reports an address, the comparison ignores case and the phone name is not
    // checked at all.
    ui.currentPhoneAddress?.let { return it.equals(phone.address, ignoreCase = true) }
    // Without an address, the name must match the link's phone name and be unique. With two paired
    // phones named "Pixel", the count is 2 and neither counts as current, so while live a tap on
    // either goes to the switch confirmation.
    return phone.name == ui.home.link.phoneName &&
        ui.home.phones.count { it.name == phone.name } == 1
}

/**
 * One phone tap. An unclassified phone is asked for its kind; a different
 * named phone while streaming is confirmed before it tears the stream
 * down; the current phone just returns to projection; anything else
 * connects and dismisses.
 */
private fun choose(
    live: Boolean,
    actions: HomeActions,
    onDismiss: () -> Unit,
    askKind: (PairedPhone?) -> Unit,
    ui: HomeUi,
    confirmSwitch: (PairedPhone?) -> Unit,
    phone: PairedPhone,
) {
    // Branch order matters: the UNKNOWN check runs first, so a phone without a kind is always
    // asked for one, even when it is the current phone on a live link.
    when {
        phone.kind == PhoneKind.UNKNOWN -> askKind(phone)
        // A phone that is not current, including any phone with an ambiguous name, never switches
        // the live link without confirmation.
        live && !isCurrent(ui, phone) -> confirmSwitch(phone)
        // Tapping the current phone on a live link neither reconnects nor switches; it only
        // returns to projection and closes the sheet.
        live -> {
            actions.returnToProjection()
            onDismiss()
        }
        else -> {
            // Reached only when not live, so connecting cannot interrupt a CONNECTED link; the
            // sheet then closes.
            actions.connect(phone)
            onDismiss()
        }
    }
}
