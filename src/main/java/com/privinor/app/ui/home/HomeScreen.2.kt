package com.privinor.app.ui.home

import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinor.app.diagnostics.GitHubIssueReport
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.Route
import com.privinor.app.ui.diagnostics.rememberReportProblem
import com.privinor.core.connection.DeviceEnvironment
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.ConnectionMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun HomeScreen(
    vm: CarLinkViewModel,
    navigate: (Route) -> Unit,
) {
    val home by vm.home.collectAsStateWithLifecycle()
    val connection by vm.connection.collectAsStateWithLifecycle()
    val network by vm.network.collectAsStateWithLifecycle()
    val permissionsNeeded by vm.permissionsNeeded.collectAsStateWithLifecycle()
    val usual by vm.usual.collectAsStateWithLifecycle()
    val stereoReport by vm.stereoBluetooth.collectAsStateWithLifecycle()

    val fixProblem = rememberProblemFix(vm)
    val reportProblem = rememberReportProblem(vm)

    // Build the failure report off the main thread once the link has failed; cleared otherwise.
    val appContext = LocalContext.current
    var failureReport by remember { mutableStateOf<GitHubIssueReport.Report?>(null) }
    // Keyed on stage, problem and detail, so a new failure or changed detail cancels any report
    // still being built and starts a fresh one; leaving FAILED clears the old report.
    LaunchedEffect(home.link.stage, home.link.problem, home.link.detail) {
        failureReport =
            if (home.link.stage == LinkStage.FAILED) {
                withContext(Dispatchers.IO) { buildFailureReport(appContext, vm) }
            } else {
                null
            }
    }

    // Whether the Bluetooth-source chooser is open.
    var choosingBluetooth by remember { mutableStateOf(false) }
    // Local copy so the same snapshot feeds both the detected flag and the bluetooth field below.
    val stereo = stereoReport
    // Kept up to date so the remembered actions read the current value.
    val moduleDetectedState = rememberUpdatedState(stereo?.classification?.blocksWireless == true)

    val actions =
        remember(vm) {
            object : HomeActions {
                // With a module that blocks wireless, offer the choice between the inbox radio and the
                // module; otherwise open Bluetooth settings.
                override fun chooseBluetooth() {
                    // Reads the state at call time, so the choice follows the latest stereo
                    // classification, not the one from first composition.
                    if (moduleDetectedState.value) choosingBluetooth = true else vm.openBluetoothSettings()
                }

                override fun requestPermissions() = fixProblem(LinkProblem.PERMISSIONS)

                override fun openBluetoothSettings() = vm.openBluetoothSettings()

                override fun pairPhone() = navigate.invoke(Route.SETUP_PAIR)

                override fun connect(phone: PairedPhone) = vm.connect(phone)

                override fun switchTo(phone: PairedPhone) = vm.switchTo(phone)

                override fun setPhoneKind(
                    phone: PairedPhone,
                    kind: PhoneKind,
                ) = vm.setPhoneKind(phone, kind)

                override fun forgetPhone(phone: PairedPhone) = vm.forgetPhone(phone)

                override fun forgetAndRepair(phone: PairedPhone) = vm.forgetAndRepair(phone)

                override fun connectNew(kind: PhoneKind) = vm.connectNew(kind)

                override fun retry() = vm.retry()

                override fun disconnect() = vm.disconnect()

                override fun returnToProjection() = vm.returnToProjection()

                override fun resumeAutoConnect() = vm.resumeAutoConnect()

                override fun saveSameWifi(
                    ssid: String,
                    password: String,
                ) = vm.saveSameWifi(ssid, password)

                override fun saveCarHotspot(
                    ssid: String,
                    password: String,
                ) = vm.saveCarHotspot(ssid, password)

                override fun setConnectionMethod(method: ConnectionMethod) = vm.updateSettings { it.copy(connectionMethod = method) }

                // A shortcut to a fix.
                override fun fix(problem: LinkProblem) = fixProblem(problem)

                override fun navigate(route: Route) = navigate.invoke(route)

                override fun reportProblem() = reportProblem.invoke()

                override fun turnOnDirectVideo() = vm.turnOnDirectVideo()

                override fun startSelf() = vm.startSelf()
            }
        }

    // Null until the first address is emitted.
    val currentAddress by vm.currentPhoneAddress.collectAsStateWithLifecycle(initialValue = null)

    HomeContent(
        HomeUi(
            home = home,
            connection = connection,
            network = network,
            permissionsNeeded = permissionsNeeded,
            usual = usual,
            // The Bluetooth radio the car is offered from, reconciled with the chosen one.
            bluetooth =
                stereo?.classification?.let {
                    // Stays null until a stereo classification has been reported.
                    DeviceEnvironment.effective(connection.useAndroidBluetooth, it)
                },
            report = failureReport,
            currentPhoneAddress = currentAddress,
        ),
        actions,
    )

    val pendingSwitch by vm.pendingSwitch.collectAsStateWithLifecycle()

    // Ask about the pending phone switch here only while the app can't draw overlays.
    pendingSwitch?.let { request ->
        val ctx = LocalContext.current
        // Settings.canDrawOverlays exists only from API 23; below that there is no runtime check,
        // so the dialog is never shown from here.
        val overlayGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(ctx)
            } else {
                true
            }
        if (!overlayGranted) {
            SwitchPhoneDialog(
                request.phoneName ?: "",
                home.link.engine,
                request.engine,
                request.transport,
                vm::acceptSwitch,
                vm::declineSwitch,
            )
        }
    }

    // Chooser for which phone to connect when a choice is pending.
    val pendingChoice by vm.pendingChoice.collectAsStateWithLifecycle()
    // The dialog shows only while candidates are pending; choosing or dismissing through the view
    // model is what clears it.
    pendingChoice?.let { candidates ->
        ChoosePhoneDialog(
            candidates = candidates,
            onChoose = vm::choosePhone,
            onDismiss = vm::dismissChoice,
        )
    }

    // Bluetooth-source chooser between the inbox radio and the module.
    if (choosingBluetooth) {
        // The sheet only closes through its dismiss callback, which resets choosingBluetooth.
        BluetoothSheet(
            connection.useAndroidBluetooth,
            vm::setUseAndroidBluetooth,
            vm::openBluetoothSettings,
            { choosingBluetooth = false },
        )
    }
}
