package com.privinor.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.NetworkPreview
import com.privinor.app.ui.Route
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkState
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.WirelessPath

// Recovery buttons for a failed link, chosen by its problem.
@Composable
private fun FailureActions(
    link: LinkState,
    network: NetworkPreview?,
    actions: HomeActions,
    repairPhone: PairedPhone?,
) {
    val problem = link.problem
    // The pair holds the button's label resource first and its icon second.
    val fix = oneTapFix(problem)
    // A problem with a known one-tap fix gets that action as the primary button.
    if (problem != null && fix != null) {
        IonButton(stringResource(fix.first), { actions.fix(problem) }, icon = fix.second)
        // When the phones can't share a Wi-Fi, offer Wi-Fi Direct as the fallback where it is
        // available here.
        if (problem == LinkProblem.SAME_WIFI_NOT_JOINED || problem == LinkProblem.CAR_HOTSPOT_OFF) {
            // Without Wi-Fi Direct on this device the one-tap fix is the only button.
            if (wifiDirectHere()) {
                GlassButton(
                    stringResource(R.string.carlink_home_fix_use_direct),
                    { actions.setConnectionMethod(ConnectionMethod.WIFI_DIRECT) },
                    icon = R.drawable.carlink_ic_p2p,
                )
            }
        }
        // Problems with a one-tap fix stop here, so the branches below for the same problem only
        // run when oneTapFix returns null for it.
        return
    }
    // Wrapped in a lambda so the repair button is composed only by the branches that call it.
    val repair: @Composable () -> Unit = {
        repairAction(repairPhone, actions)
    }
    // A null problem falls to the else branch, which shows Try again.
    when (problem) {
        LinkProblem.NEEDS_PAIRING -> {
            IonButton(stringResource(R.string.carlink_home_pair_action), actions::pairPhone, icon = R.drawable.carlink_ic_bluetooth)
        }

        LinkProblem.BLUETOOTH_NOT_READY -> {
            IonButton(stringResource(R.string.carlink_home_open_bluetooth_settings), actions::openBluetoothSettings, icon = R.drawable.carlink_ic_bluetooth)
            repair()
        }

        // Missing Wi-Fi details: ask for them here, with Wi-Fi Direct as the fallback.
        LinkProblem.SAME_WIFI_NOT_JOINED, LinkProblem.CAR_HOTSPOT_DETAILS_MISSING -> {
            // rememberSaveable keeps the dialog open across configuration changes and state
            // restoration.
            var asking by rememberSaveable { mutableStateOf(false) }
            IonButton(stringResource(R.string.carlink_home_same_wifi_enter), { asking = true }, icon = R.drawable.carlink_ic_lock)
            GlassButton(stringResource(R.string.carlink_home_fix_use_direct), { actions.setConnectionMethod(ConnectionMethod.WIFI_DIRECT) }, icon = R.drawable.carlink_ic_p2p)
            if (asking) {
                val isHotspot = problem == LinkProblem.CAR_HOTSPOT_DETAILS_MISSING
                // Hotspot uses the saved hotspot name; same Wi-Fi prefers the currently joined
                // SSID over the saved one. Null when there is no network preview.
                val known = if (isHotspot) network?.savedHotspot else (network?.joinedSsid ?: network?.savedSameWifi)
                // A blank name is passed as null, the same as no known name.
                WifiPasswordDialog(
                    isHotspot,
                    known?.takeIf { it.isNotBlank() },
                    { ssid, pass ->
                        if (isHotspot) actions.saveCarHotspot(ssid, pass) else actions.saveSameWifi(ssid, pass)
                        // Saving closes the dialog; dismissing closes it without saving.
                        asking = false
                    },
                    { asking = false },
                )
            }
        }

        LinkProblem.SAME_WIFI_MISSING -> {
            IonButton(stringResource(R.string.carlink_home_pair_action), actions::pairPhone, icon = R.drawable.carlink_ic_bluetooth)
        }

        // The fix lives in Android Auto's settings, with Try again as the secondary.
        LinkProblem.AA_PROJECTION_DISABLED, LinkProblem.WIRELESS_NO_AAWIRELESS -> {
            IonButton(stringResource(R.string.carlink_home_open_aa_settings), { actions.fix(problem) }, icon = R.drawable.carlink_ic_settings)
            GlassButton(stringResource(R.string.carlink_home_try_again), actions::retry, icon = R.drawable.carlink_ic_refresh)
        }

        LinkProblem.SAME_WIFI_UNKNOWN, LinkProblem.PERMISSIONS_MISSING -> {
            val path = network?.path
            // A null preview or path counts as not on Wi-Fi Direct and gets the switch offer.
            if (path == WirelessPath.WIFI_DIRECT) {
                // Already on Wi-Fi Direct: retry, with Diagnostics as the fallback.
                IonButton(stringResource(R.string.carlink_home_try_again), actions::retry, icon = R.drawable.carlink_ic_refresh)
                GlassButton(stringResource(R.string.carlink_home_diagnostics), { actions.navigate(Route.DIAGNOSTICS) }, icon = R.drawable.carlink_ic_monitor_heart)
            } else {
                // Otherwise offer the switch to Wi-Fi Direct.
                IonButton(stringResource(R.string.carlink_home_fix_use_direct), { actions.fix(problem) }, icon = R.drawable.carlink_ic_p2p)
                GlassButton(stringResource(R.string.carlink_home_try_again), actions::retry, icon = R.drawable.carlink_ic_refresh)
            }
        }

        LinkProblem.CAR_BLOCKED_WIRELESS_USB -> {
            IonButton(stringResource(R.string.carlink_home_diagnostics), { actions.navigate(Route.DIAGNOSTICS) }, icon = R.drawable.carlink_ic_monitor_heart)
        }

        LinkProblem.USB_SYNC_READ_FAILED, LinkProblem.USB_SYNC_WRITE_FAILED -> {
            // USB sync failures: a guide on how to connect the cable, plus Diagnostics.
            var cableHelp by rememberSaveable { mutableStateOf(false) }
            IonButton(stringResource(R.string.carlink_home_how_to_connect), { cableHelp = true }, icon = R.drawable.carlink_ic_usb)
            GlassButton(stringResource(R.string.carlink_home_diagnostics), { actions.navigate(Route.DIAGNOSTICS) }, icon = R.drawable.carlink_ic_monitor_heart)
            if (cableHelp) {
                CableHelpDialog(onDismiss = { cableHelp = false })
            }
        }

        else -> {
            IonButton(stringResource(R.string.carlink_home_try_again), actions::retry, icon = R.drawable.carlink_ic_refresh)
            // Repair needs a known phone; without one, Diagnostics is the secondary action.
            if (repairPhone != null) repair() else GlassButton(
                stringResource(R.string.carlink_home_diagnostics),
                { actions.navigate(Route.DIAGNOSTICS) },
                icon = R.drawable.carlink_ic_monitor_heart,
            )
        }
    }
}
