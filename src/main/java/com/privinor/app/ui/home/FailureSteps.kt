/*
 * Turns a failed link into one of four step indexes, names those steps for the link's transport,
 * and decides whether a re-pairing repair is offered. failedStep feeds offersRepair and indexes
 * the list from failureStepNames. failedPhone picks a phone by the link's phone name. RepairButton
 * keeps a saved flag that opens ForgetRepairDialog, and it hands the phone to onRepair only after
 * the dialog is confirmed. The dialog keeps its selection as an address in saveable state.
 */
package com.privinor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.privinor.app.R
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone

/**
 * Zero-based index of the step a failed link broke at, or null when the link has not
 * failed or the problem belongs to no single step.
 */
internal fun failedStep(link: LinkState): Int? {
    // A link that has not failed, or has no transport, yields null, so offersRepair's -1 fallback
    // keeps the repair hidden.
    if (link.stage != LinkStage.FAILED || link.transport == null) return null
    // The `when` is an expression over every LinkProblem plus null with no else, so adding a new
    // problem will not compile until it is given a step here. When ENGINE or null reaches the
    // fallback, link.step 3 gives index 2, while step 0 or 5 gives null.
    val byProblem = when (link.problem) {
        // No step implied by the problem; the link's own step decides below.
        LinkProblem.ENGINE,
        null -> null
        // Each of these is pinned to index 0, the cable or Bluetooth step, whatever link.step
        // says.
        LinkProblem.BLUETOOTH_OFF,
        LinkProblem.PHONE_NOT_PAIRED,
        LinkProblem.PAIRING_LOST,
        LinkProblem.NO_IPHONE_SELECTED,
        LinkProblem.BLUETOOTH,
        LinkProblem.PHONE_DID_NOT_ANSWER,
        LinkProblem.EXTERNAL_BLUETOOTH,
        LinkProblem.EXTERNAL_MODULE,
        LinkProblem.USB -> 0
        // These map to index 2, the Wi-Fi or link step.
        LinkProblem.PHONE_REFUSED_WIFI,
        LinkProblem.PHONE_NEVER_REACHED_CAR,
        LinkProblem.PHONE_WIFI_OFF -> 2
        // Index 3 is the picture step.
        LinkProblem.LINK_TOO_WEAK -> 3
        // These return null from the whole function rather than falling back to link.step, so no
        // step is marked even if the link recorded one.
        LinkProblem.CARPLAY_AUTH_MISSING,
        LinkProblem.WIFI_OFF,
        LinkProblem.LOCATION_OFF,
        LinkProblem.SAME_WIFI_DETAILS_MISSING,
        LinkProblem.SAME_WIFI_NOT_JOINED,
        LinkProblem.CAR_HOTSPOT_DETAILS_MISSING,
        LinkProblem.CAR_HOTSPOT_OFF,
        LinkProblem.PERMISSIONS,
        LinkProblem.OVERLAY,
        LinkProblem.VPN_CONSENT,
        LinkProblem.HEAD_UNIT_SERVER_OFF,
        LinkProblem.HEAD_UNIT_SERVER_STUCK -> return null
    }
    // Steps are counted 1..4; the index is one less.
    return byProblem ?: link.step.takeIf { it in 1 until 5 }?.minus(1)
}

/** Whether a wireless failure in the first two steps can be repaired by re-pairing the phone. */
internal fun offersRepair(link: LinkState): Boolean = link.transport == Transport.WIRELESS &&
    (failedStep(link) ?: -1) in 0 until 2 &&
    link.problem != LinkProblem.BLUETOOTH_OFF &&
    link.problem != LinkProblem.EXTERNAL_BLUETOOTH &&
    link.problem != LinkProblem.EXTERNAL_MODULE

/** The four step names, in the order [failedStep] indexes them. */
@Composable
internal fun failureStepNames(transport: Transport): List<String> = listOf(
    stringResource(
        if (transport == Transport.USB) {
            // Index 0 reads as cable only for USB; every other transport, including WIRELESS, gets
            // the Bluetooth name.
            R.string.carlink_home_fail_step_cable
        } else {
            R.string.carlink_home_fail_step_bluetooth
        },
    ),
    stringResource(R.string.carlink_home_fail_step_handshake),
    stringResource(
        if (transport == Transport.USB) {
            // Index 2 follows the same USB split as index 0.
            R.string.carlink_home_fail_step_link
        } else {
            R.string.carlink_home_fail_step_wifi
        },
    ),
    stringResource(R.string.carlink_home_fail_step_picture),
)

/**
 * Asks before forgetting a phone's pairing. A picker is shown only when there is
 * more than one phone to choose from.
 */
@Composable
internal fun ForgetRepairDialog(
    phones: List<PairedPhone>,
    initial: PairedPhone?,
    onConfirm: (PairedPhone) -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val dimens = CarLinkTokens.dimens
    // Holds the address rather than the phone object. It starts at initial, else the first phone,
    // and is null when both are missing. Because rememberSaveable has no key, a later change to
    // initial does not reset the choice.
    var chosen by rememberSaveable { mutableStateOf((initial ?: phones.firstOrNull())?.address) }
    // Resolves against the current list. If the chosen address has dropped out of phones, this
    // falls back to initial, which may itself be null.
    val phone = phones.firstOrNull { it.address == chosen } ?: initial

    // With phone null, confirming calls nothing and the title shows the generic repair text.
    // Closing the dialog is left to the caller's callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            IonButton(
                text = stringResource(R.string.carlink_repair_confirm),
                onClick = { phone?.let(onConfirm) },
                icon = R.drawable.carlink_ic_bluetooth,
            )
        },
        dismissButton = { GlassButton(stringResource(R.string.carlink_home_cancel), onClick = onDismiss) },
        title = {
            Text(
                phone?.let { stringResource(R.string.carlink_repair_title, isolate(it.name)) }
                    ?: stringResource(R.string.carlink_repair_action),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(dimens.targetGap)) {
                Text(
                    text = stringResource(R.string.carlink_repair_body),
                    color = scheme.onSurfaceVariant,
                )
                // The picker appears only with two or more phones. With one, the confirmed phone
                // is that phone or initial.
                if (phones.size > 1) {
                    // selectableGroup together with Role.RadioButton on each row gives
                    // accessibility services single-choice semantics for the list.
                    Column(Modifier.selectableGroup()) {
                        for (row in phones) {
                            // Selection is matched by address, so two phones sharing a name stay
                            // distinct.
                            val selected = row.address == chosen
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .selectable(
                                        selected = selected,
                                        role = Role.RadioButton,
                                        onClick = { chosen = row.address },
                                    )
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon only mirrors the row's state, so it carries no
                                // description and the row's text labels it.
                                Icon(
                                    painterResource(
                                        if (selected) {
                                            R.drawable.carlink_ic_radio_button_checked
                                        } else {
                                            R.drawable.carlink_ic_radio_button_unchecked
                                        },
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.size(dimens.iconSecondary),
                                    tint = if (selected) scheme.primary else scheme.onSurfaceVariant,
                                )
                                Spacer(Modifier.width(dimens.targetGap))
                                Text(
                                    text = isolate(row.name),
                                    color = scheme.onSurface,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor = scheme.surfaceContainerHigh,
    )
}

/** The phone the failed link was for, matched by name, else the default phone. */
internal fun failedPhone(ui: HomeUi): PairedPhone? =
    ui.home.phones.firstOrNull { it.name == ui.home.link.phoneName } ?: ui.home.defaultPhone

/** Offers to repair a failed run; the repair only happens after the dialog is confirmed. */
@Composable
internal fun RepairButton(phone: PairedPhone, onRepair: (PairedPhone) -> Unit) {
    // Saved across recreation, so an open confirmation reappears after, for example, a rotation.
    var asking by rememberSaveable { mutableStateOf(false) }
    GlassButton(
        text = stringResource(R.string.carlink_repair_action),
        onClick = { asking = true },
        icon = R.drawable.carlink_ic_bluetooth_searching,
    )
    // A one-phone list means the picker never shows. Confirming clears asking before calling
    // onRepair, so the dialog closes even if the repair takes time.
    if (asking) ForgetRepairDialog(
        phones = listOf(phone),
        initial = phone,
        onConfirm = { confirmed -> asking = false; onRepair(confirmed) },
        onDismiss = { asking = false },
    )
}
