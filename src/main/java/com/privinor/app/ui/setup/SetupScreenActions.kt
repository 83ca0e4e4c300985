/*
 * Implements the setup wizard's actions over state holders and activity-result launchers that its
 * caller supplies, so each action either changes that shared state, launches a system screen, or
 * calls the view model. Step navigation moves stepState by enum ordinal, and the start step
 * decides when next or back leave through exit. When a grant is finished without a result to wait
 * for, readsState is bumped so that grants are read again. Phone actions keep foundState and
 * connectedForState in step with the view model's connect and disconnect calls.
 */
package com.privinor.app.ui.setup

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.privinor.app.diagnostics.SystemScreens
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.core.connection.AdbVpnConsent
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.InterfaceSize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The actions behind the setup wizard's buttons: stepping through the wizard, granting
 * permissions, Bluetooth, and connecting a phone.
 */
internal class SetupScreenActions(
  private val start: SetupStep,
  private val exit: () -> Unit,
  private val stepState: MutableState<SetupStep>,
  private val chainState: MutableState<Set<SetupItem>?>,
  private val waitingState: MutableState<Boolean>,
  private val readsState: MutableIntState,
  private val permissions: List<SetupPermission>,
  private val system: ManagedActivityResultLauncher<Intent, ActivityResult>,
  private val context: Context,
  private val scope: CoroutineScope,
  private val runtime: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  private val vm: CarLinkViewModel,
  private val askedVisibleState: MutableState<Boolean>,
  private val discover: ManagedActivityResultLauncher<Intent, ActivityResult>,
  private val foundState: MutableState<PairedPhone?>,
  private val connectedForState: MutableState<String?>,
  private val cableState: MutableState<Boolean>,
  private val chooseCable: (Boolean) -> Unit,
  private val fixProblem: (LinkProblem) -> Unit,
) : SetupActions {
  override fun next() {
    // Opened at the pairing step: finishing it leaves the wizard.
    if (start == SetupStep.PAIR) {
      exit()
      return
    }
    val steps = SetupStep.entries
    // This is the ordinal after the current step, for example SIZE (3) gives 4, which is PAIR;
    // from DONE, the last entry, it runs past the end, so the index check below keeps the wizard
    // on DONE.
    val at = stepState.value.ordinal + 1
    stepState.value = if (at in steps.indices) steps[at] else SetupStep.DONE
  }

  override fun back() {
    if (stepState.value == start || stepState.value == SetupStep.WELCOME) {
      exit() // back off the first step closes the wizard
    } else {
      // WELCOME (ordinal 0) is handled above, so ordinal minus one never goes negative; for
      // example, CAR (2) goes back to PERMISSIONS (1).
      stepState.value = SetupStep.entries[stepState.value.ordinal - 1]
    }
  }

  override fun exit() = exit.invoke()

  override fun allowAll() {
    // Clear the pending chain and the wait, and bump the read counter so grants are read again.
    chainState.value = emptySet()
    waitingState.value = false
    readsState.intValue += 1
  }

  override fun allow(item: SetupItem) {
    when (item.grant) {
      // The request is launched only when a permission entry matches this item and lists at least
      // one permission; no match or an empty list does nothing.
      GrantKind.RUNTIME ->
        permissions
          .firstOrNull { it.item == item }
          ?.permissions
          ?.takeIf { it.isNotEmpty() }
          ?.let { runtime.launch(it.toTypedArray()) }
      // Opens this app's overlay permission screen through a package URI, and the trailing block
      // gives launchOr a second way to reach the overlay settings.
      GrantKind.OVERLAY ->
        launchOr(
          system,
          Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}"),
          ),
        ) {
          SystemScreens.openOverlaySettings(context)
        }
      // The same pattern applies to exempting this package from battery optimizations.
      GrantKind.BATTERY ->
        launchOr(
          system,
          Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
          ),
        ) {
          SystemScreens.openBatterySettings(context)
        }
      // Try AdbVpnConsent off the main thread first; otherwise fall back to the system VPN
      // consent screen, and count it as read at once when no consent screen is needed.
      GrantKind.VPN ->
        scope.launch {
          if (withContext(Dispatchers.IO) { AdbVpnConsent.ensure(context) }) {
            readsState.intValue += 1
          } else {
            // VpnService.prepare gives null once consent already exists, which is why the counter
            // is bumped directly; a non-null consent intent goes to the system launcher with an
            // empty alternative block.
            VpnService.prepare(context)?.let { intent -> launchOr(system, intent) {} }
                ?: run { readsState.intValue += 1 }
          }
        }
    }
  }

  override fun setCarBrand(brand: CarBrand) = vm.setCarBrand(brand)

  override fun setInterfaceSize(size: InterfaceSize) {
    vm.updateSettings { current -> current.copy(interfaceSize = size) }
  }

  // the screen's makeVisible helper, which asks once for discoverability
  override fun makeVisible() = makeVisible(askedVisibleState, discover)

  override fun turnOnBluetooth() =
    launchOr(system, Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) { vm.openBluetoothSettings() }

  override fun setKind(kind: PhoneKind) {
    // Without a found phone there is nothing to relabel, so the chosen kind is ignored.
    val phone = foundState.value ?: return
    vm.setPhoneKind(phone, kind)
    // The copy with the new kind is both stored and connected, and its address is recorded as the
    // phone being connected for.
    foundState.value = phone.copy(kind = kind)
    connectedForState.value = phone.address
    vm.connect(phone.copy(kind = kind))
  }

  override fun connectKnown(phone: PairedPhone) {
    // The cable flag is cleared before a known phone is connected.
    cableState.value = false
    foundState.value = phone
    connectedForState.value = phone.address
    vm.connect(phone)
  }

  override fun useCable(cable: Boolean) = chooseCable(cable)

  override fun retry() = vm.retry()

  override fun otherPhone() {
    // Disconnects first, then clears both the found phone and its address, so that no phone stays
    // selected.
    vm.disconnect()
    foundState.value = null
    connectedForState.value = null
  }

  override fun fix(problem: LinkProblem) = fixProblem(problem)
}
