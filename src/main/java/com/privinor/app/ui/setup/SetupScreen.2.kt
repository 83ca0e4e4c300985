package com.privinor.app.ui.setup

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.HomeState
import com.privinor.app.ui.VehicleChoice
import com.privinor.app.ui.premium.Atmosphere
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.WidthClass
import com.privinor.core.connection.PairingSession
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.UnifiedSettings

private fun readStep(state: MutableState<SetupStep>) = state.value

private fun writeStep(
    state: MutableState<SetupStep>,
    value: SetupStep,
) {
    state.value = value
}

private fun readCable(state: MutableState<Boolean>) = state.value

private fun writeCable(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFound(state: MutableState<PairedPhone?>) = state.value

private fun writeFound(
    state: MutableState<PairedPhone?>,
    value: PairedPhone?,
) {
    state.value = value
}

private fun readConnectedFor(state: MutableState<String?>) = state.value

private fun writeConnectedFor(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun readVisibleUntil(state: MutableLongState) = state.longValue

private fun writeVisibleUntil(
    state: MutableLongState,
    value: Long,
) {
    state.longValue = value
}

private fun readAskedVisible(state: MutableState<Boolean>) = state.value

private fun writeAskedVisible(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readLastCarName(state: MutableState<String?>) = state.value

private fun writeLastCarName(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun readReads(state: MutableIntState) = state.intValue

private fun writeReads(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun readChain(state: MutableState<Set<SetupItem>>) = state.value

private fun writeChain(
    state: MutableState<Set<SetupItem>>,
    value: Set<SetupItem>,
) {
    state.value = value
}

private fun readWaiting(state: MutableState<Boolean>) = state.value

private fun writeWaiting(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readVehicle(state: State<VehicleChoice>) = state.value

private fun readUnified(state: State<UnifiedSettings>) = state.value

private fun readWirelessUnavailable(state: State<Boolean>) = state.value

private fun readHome(state: State<HomeState>) = state.value

@Composable
private fun setupPairingEffect(
    pairing: PairingSession,
    step: MutableState<SetupStep>,
) {
    // Keyed on the session, so a new PairingSession closes the old one and reruns this block. The
    // step is read only once here: a session created outside the PAIR step is not started by a
    // later step change, but it is still closed on dispose.
    DisposableEffect(pairing) {
        if (readStep(step) == SetupStep.PAIR) pairing.start()
        onDispose {
            pairing.close()
        }
    }
}

private fun readPairState(state: State<PairingSession.State>) = state.value

private fun onPhonesChanged(
    vm: CarLinkViewModel,
    waiting: MutableState<Boolean>,
    reads: MutableIntState,
    notifyChanged: Map<String, Boolean>,
) {
    // The counter increments on every change notice, giving observers a new value even when the
    // phone list itself is unchanged.
    waiting.value = false
    reads.intValue++
    vm.refreshPhones()
}

private fun readNow(state: State<Long>) = state.value

fun makeVisible(
    askedVisible: MutableState<Boolean>,
    discover: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // Set before launching, so it stays true even when the launch throws and is ignored.
    askedVisible.value = true
    try {
        discover.launch(PairingSession.discoverableIntent())
    }
    catch (_: Throwable) {
    }
}

fun SaverScope.phoneToList(phone: PairedPhone?): List<String> =
    if (phone == null) {
        emptyList()
    } else {
        // The order must stay address, name, kind, matching the indices in listToPhone.
        listOf(phone.address, phone.name, phone.kind.name)
    }

fun listToPhone(list: List<String>): PairedPhone? =
    if (list.size == 3) PairedPhone(list[0], list[1], PhoneKind.valueOf(list[2]), false) else null

/** Launches [intent], running [fallback] if the launch throws. */
fun launchOr(
    launcher: ActivityResultLauncher<Intent>,
    intent: Intent,
    fallback: () -> Unit,
) {
    try {
        launcher.launch(intent)
    }
    catch (_: Throwable) {
        fallback()
    }
}

/**
 * Read each setup [SetupItem]'s live grant state; the row data comes from [SetupPermissions].
 */
private fun readPermissions(context: Context): List<SetupPermission> {
    val sdk = Build.VERSION.SDK_INT
    // The rows depend on the SDK level, so their number and contents can differ by device.
    return SetupPermissions.items(sdk).map { (item, perms) ->
        val granted =
            when (item.grant) {
                // all() on an empty list is true, so an item with no permissions counts as
                // granted.
                GrantKind.RUNTIME -> perms.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
                GrantKind.OVERLAY -> Settings.canDrawOverlays(context)
                // PowerManager may be null or the call may throw; either counts as not granted.
                GrantKind.BATTERY -> {
                    runCatching {
                        context.getSystemService(
                            PowerManager::class.java,
                        )?.isIgnoringBatteryOptimizations(context.packageName)
                    }.getOrDefault(false) == true
                }

                // VpnService.prepare(context) returns null once the user has consented.
                // Treat null as granted; anything else (or a throw) as not.
                GrantKind.VPN -> {
                    runCatching { VpnService.prepare(context) == null }.getOrDefault(false)
                }
            }
        SetupPermission(item, perms, granted)
    }
}

// ── setup content ──────────────────────────────────────────────────────────────

@Composable
private fun stepColor(ui: SetupUi): Color {
    val carlink = CarLinkTokens.colors
    val scheme = MaterialTheme.colorScheme
    // Branch order sets priority. DONE wins outright, any step other than PAIR stays primary, and
    // in PAIR a failed link outranks a connected one, which outranks the Bluetooth warning and the
    // detected-phone check.
    return when {
        ui.step == SetupStep.DONE -> {
            carlink.success

        }

        ui.step != SetupStep.PAIR -> {
            scheme.primary

        }

        sessionOf(ui)?.stage == LinkStage.FAILED -> {
            scheme.error

        }

        sessionOf(ui)?.stage == LinkStage.CONNECTED -> {
            carlink.success

        }

        // In cable mode Bluetooth is not needed, so Bluetooth being off does not warn.
        ui.pairing is PairingSession.State.BluetoothOff && !ui.cable -> {
            carlink.warning

        }

        ui.phone != null &&
            ui.phone.kind != PhoneKind.UNKNOWN -> {
            carlink.success

        }

        else -> {
            scheme.primary
        }
    }
}

// The link state only when it belongs to the current setup: the USB link in cable mode,
// or the wireless link to the chosen phone; otherwise null.
private fun sessionOf(ui: SetupUi): LinkState? {
    // An IDLE link never counts as a session, whatever its transport.
    if (ui.link.stage == LinkStage.IDLE) return null
    return if (ui.cable) {
        if (ui.link.transport != Transport.USB) null else ui.link
    } else {
        val phone = ui.phone ?: return null
        // The wireless link is matched to the chosen phone by name, not address, so two phones
        // with the same name both match.
        if (ui.link.transport != Transport.WIRELESS ||
            ui.link.phoneName != phone.name
        ) {
            null
        } else {
            ui.link
        }
    }
}

@Composable
fun SetupContent(
    ui: SetupUi,
    actions: SetupActions,
) {
    val dimens = CarLinkTokens.dimens
    val compact = CarLinkTokens.layout.width == WidthClass.COMPACT
    val margin = if (compact) dimens.compactMargin else dimens.screenMargin

    val accent = stepColor(ui)
    Atmosphere(
        modifier = Modifier.fillMaxSize(),
        accent = accent.copy(alpha = 0.55f),
        primaryAt = Offset(0.74f, 0.5f),
        secondaryAt = Offset(0.7f, -0.2f),
    ) {
    }

}
