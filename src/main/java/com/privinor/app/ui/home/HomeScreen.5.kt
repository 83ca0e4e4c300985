package com.privinor.app.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.core.core.LinkProblem

@Composable
fun rememberProblemFix(vm: CarLinkViewModel): (LinkProblem) -> Unit {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The launchers below re-check the link once the system prompt completes.
    val permLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { vm.refreshPhones(); vm.recheckAfterFix() },
    )
    val actionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
        onResult = { vm.recheckAfterFix() },
    )
    // Keyed on vm only, so callers get the same function across recompositions; it captures the
    // launchers and context from the composition that built it.
    return remember<(LinkProblem) -> Unit>(vm) {
        { problem ->
            when (problem) {
                LinkProblem.PERMISSIONS -> {
                    val missing = vm.missingPermissions()
                    // With nothing missing there is nothing to prompt for, so the prompt is
                    // skipped and only the recheck runs.
                    if (missing.isEmpty()) vm.recheckAfterFix()
                    else permLauncher.launch(missing.toTypedArray())
                }
                LinkProblem.VPN_CONSENT -> {
                    // prepare returns null when VPN consent is already granted, so no prompt is
                    // shown and the link is retried directly.
                    val prepare = android.net.VpnService.prepare(context)
                    if (prepare != null) actionLauncher.launch(prepare) else vm.retry()
                }
                else -> {
                    val intent = vm.fixIntent(problem)
                    // launch throws if no activity can handle the intent; the in-app fix is the
                    // fallback then, as when there is no intent.
                    if (intent != null) runCatching { actionLauncher.launch(intent) }
                        .onFailure { vm.fix(problem) }
                    else vm.fix(problem)
                }
            }
        }
    }
}

/** Label and icon of the one-tap fix for a problem, or null if it has none. */
fun oneTapFix(problem: LinkProblem?): Pair<Int, Int>? = when (problem) {
    LinkProblem.PERMISSIONS, LinkProblem.USB_PERMISSION, LinkProblem.NO_CONSENT ->
        R.string.carlink_home_fix_allow to R.drawable.carlink_ic_check
    LinkProblem.USB_OFF, LinkProblem.RADIO_OFF ->
        R.string.carlink_home_fix_turn_on to R.drawable.carlink_ic_check
    LinkProblem.PAIRING_FAILED ->
        R.string.carlink_home_fix_open_settings to R.drawable.carlink_ic_settings
    LinkProblem.NO_WIFI -> R.string.carlink_home_fix_open_wifi to R.drawable.carlink_ic_wifi
    LinkProblem.NO_HOTSPOT -> R.string.carlink_home_fix_open_hotspot to R.drawable.carlink_ic_wifi
    else -> null
}

/**
 * running may be null, in which case the body gets an empty engine name.
 */
@Composable
private fun SwitchPhoneDialog(
    phoneName: String,
    running: com.privinor.core.core.Engine?,
    newEngine: com.privinor.core.core.Engine,
    newTransport: com.privinor.core.core.Transport,
    onSwitch: () -> Unit,
    onKeep: () -> Unit,
) {
    // Dismissing outside the dialog counts as keeping the current phone.
    AlertDialog(
        onDismissRequest = onKeep,
        confirmButton = {
            IonButton(stringResource(R.string.carlink_switch_confirm), onSwitch)
        },
        dismissButton = {
            GlassButton(stringResource(R.string.carlink_switch_keep), onKeep)
        },
        title = { Text(stringResource(R.string.carlink_switch_title, phoneName)) },
        text = {
            Text(
                stringResource(
                    R.string.carlink_switch_how,
                    engineName(newEngine),
                    stringResource(
                        if (newTransport == com.privinor.core.core.Transport.USB)
                            R.string.carlink_switch_via_usb
                        else R.string.carlink_switch_via_wireless
                    ),
                ) + "\n" + stringResource(
                    R.string.carlink_switch_body,
                    running?.let { engineName(it) } ?: "",
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}

@Composable
private fun CableHelpDialog(onDismiss: () -> Unit) {
    // The single button and an outside tap both just close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { IonButton(stringResource(R.string.carlink_home_cable_ok), onDismiss) },
        icon = { Icon(painterResource(R.drawable.carlink_ic_cable), null, modifier = Modifier.size(22.dp)) },
        title = { Text(stringResource(R.string.carlink_home_cable_title)) },
        text = { Text(stringResource(R.string.carlink_home_cable_body)) },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}
