/*
 * Builds the home screen of the car-link app in Jetpack Compose. HomeScreen collects the view
 * model's flows into one HomeUi, wraps the view model in a HomeActions object, and hands both to
 * HomeContent, which draws the stage and opens the phones and network sheets. homeMode reduces the
 * link stage, permissions, cable-only state and Bluetooth availability to a single HomeMode, and
 * most composables below switch on that value to pick copy, colours, the dial reading and the
 * action buttons. The dial reports its measured position back through a shared DialSpot state so
 * the atmosphere halo can centre on it. Dialogs for phone switching, phone choice, Bluetooth
 * source, report QR codes, cable help and Wi-Fi credentials are shown from flags kept in
 * composition state.
 */
package com.privinor.app.ui.home

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinor.app.R
import com.privinor.app.diagnostics.GitHubIssueReport
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.HomeState
import com.privinor.app.ui.NetworkPreview
import com.privinor.app.ui.Route
import com.privinor.app.ui.components.CarLinkMark
import com.privinor.app.ui.components.QrCode
import com.privinor.app.ui.components.TertiaryButton
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.formatElapsed
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.phoneIcon
import com.privinor.app.ui.components.rememberElapsedMillis
import com.privinor.app.ui.diagnostics.rememberReportProblem
import com.privinor.app.ui.offersAndroidAutoOnScreen
import com.privinor.app.ui.premium.Atmosphere
import com.privinor.app.ui.premium.DialReading
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.premium.LinkDial
import com.privinor.app.ui.premium.ProgressLine
import com.privinor.app.ui.premium.RoundGlassIconButton
import com.privinor.app.ui.premium.TellTale
import com.privinor.app.ui.premium.TransportBadge
import com.privinor.app.ui.premium.TransportInline
import com.privinor.app.ui.premium.transportIcon
import com.privinor.app.ui.premium.wirelessPathName
import com.privinor.app.ui.theme.CarLinkDimens
import com.privinor.app.ui.diagnostics.shareConnectionLog
import com.privinor.app.ui.theme.CarLinkExtColors
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.CarMotion
import com.privinor.app.ui.theme.LocalReduceMotion
import com.privinor.app.ui.theme.UiProfile
import com.privinor.app.ui.theme.WidthClass
import com.privinor.app.ui.theme.WindowLayout
import com.privinor.core.connection.DeviceEnvironment
import com.privinor.core.connection.PhoneOption
import com.privinor.core.connection.WifiDirectSupport
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkNoticeKind
import androidx.compose.foundation.layout.FlowRowScope
import com.privinor.app.ui.offersAndroidAutoOnScreen
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.BluetoothAvailability
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.WifiDetails
import com.privinor.core.settings.WirelessPath
import com.privinor.core.settings.isValid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What Home shows, picked by [homeMode]. */
enum class HomeMode { CONNECTED, NOT_ANSWERING, CONNECTING, FAILED, PERMISSION, CABLE_ONLY, BLUETOOTH_OFF, READY_PHONE, READY_EMPTY }

/** Everything the user can do from Home; implemented over the view model in [HomeScreen]. */
interface HomeActions {
    /**
     * Implemented in HomeScreen: opens the Bluetooth-source chooser when a module that blocks
     * wireless is detected, otherwise the system Bluetooth settings.
     */
    fun chooseBluetooth()
    /**
     * Routed through the same problem handler as LinkProblem.PERMISSIONS, so it either launches
     * the permission prompt or just rechecks the link.
     */
    fun requestPermissions()
    fun openBluetoothSettings()
    /**
     * Implemented as a navigation to Route.SETUP_PAIR rather than a view model call.
     */
    fun pairPhone()
    fun connect(phone: PairedPhone)
    fun switchTo(phone: PairedPhone)
    fun setPhoneKind(phone: PairedPhone, kind: PhoneKind)
    fun forgetPhone(phone: PairedPhone)
    /**
     * Reached from the failure actions through RepairButton, only when a failed phone qualifies
     * for repair.
     */
    fun forgetAndRepair(phone: PairedPhone)
    fun connectNew(kind: PhoneKind)
    fun retry()
    fun disconnect()
    fun returnToProjection()
    fun resumeAutoConnect()
    fun saveSameWifi(ssid: String, password: String)
    fun saveCarHotspot(ssid: String, password: String)
    /**
     * Implemented by copying the current settings with only connectionMethod changed.
     */
    fun setConnectionMethod(method: ConnectionMethod)
    /**
     * Runs the intent-or-fallback logic built by rememberProblemFix for the given problem.
     */
    fun fix(problem: LinkProblem)
    fun navigate(route: Route)
    fun reportProblem()
    /**
     * Offered while connecting, only when the link notice kind is NO_PICTURE.
     */
    fun turnOnDirectVideo()
    /**
     * Offered by the on-screen Android Auto button when the connection state allows it for the
     * current idle flag.
     */
    fun startSelf()
}

/** Where the dial sits: its centre as a fraction of the root size, its radius in pixels. */
data class DialSpot(val center: Offset, val radius: Float)

/**
 * Picks the home screen mode from the link stage first, then from what blocks starting a new
 * connection, and finally from whether a default phone is known.
 */
fun homeMode(
    home: HomeState,
    permissionsNeeded: Boolean,
    cableOnly: Boolean = false,
    bluetoothViaModule: Boolean = false,
): HomeMode = when {
    /**
     * Order matters: an active link wins over every blocker, so a CONNECTED link with permissions
     * still missing stays CONNECTED.
     */
    home.link.stage == LinkStage.CONNECTED -> HomeMode.CONNECTED
    /**
     * Checked before the WAITING/CONNECTING rule, so a silent phone at step 0 or 1 shows
     * NOT_ANSWERING; the same link at step 2 falls through to CONNECTING.
     */
    phoneSilent(home.link) -> HomeMode.NOT_ANSWERING
    home.link.stage == LinkStage.WAITING || home.link.stage == LinkStage.CONNECTING -> HomeMode.CONNECTING
    home.link.stage == LinkStage.FAILED -> HomeMode.FAILED
    /**
     * Blockers are consulted only once the link is not waiting, connecting, connected or failed.
     */
    permissionsNeeded -> HomeMode.PERMISSION
    cableOnly -> HomeMode.CABLE_ONLY
    /**
     * Bluetooth being off only matters when Bluetooth does not go through the module; with the
     * module the choice moves on to the phone check.
     */
    home.bluetooth == BluetoothAvailability.OFF && !bluetoothViaModule -> HomeMode.BLUETOOTH_OFF
    /**
     * A known default phone gives READY_PHONE; with none the else branch yields READY_EMPTY.
     */
    home.defaultPhone != null -> HomeMode.READY_PHONE
    else -> HomeMode.READY_EMPTY
}

/**
 * A wireless Android Auto link whose network path runs through the head-unit's own server.
 */
private fun headUnitServer(ui: HomeUi): Boolean =
    ui.home.link.engine == Engine.ANDROID_AUTO &&
        ui.home.link.transport == Transport.WIRELESS &&
        ui.network?.path == WirelessPath.HEADUNIT_SERVER

/**
 * The phone is being searched for and has not answered: either the "phone_not_answering"
 * detail, or the structured not-answering notice. Only while still waiting or connecting,
 * and only in the first steps.
 */
private fun phoneSilent(link: LinkState): Boolean =
    (link.stage == LinkStage.WAITING || link.stage == LinkStage.CONNECTING) &&
        link.step <= 1 &&
        (link.detail == "phone_not_answering" || link.notice?.kind == LinkNoticeKind.NOT_ANSWERING)

/** A ready or simply informative state that nothing is blocked on. */
val HomeMode.isIdle: Boolean
    get() = this == HomeMode.READY_EMPTY || this == HomeMode.READY_PHONE ||
            this == HomeMode.CABLE_ONLY || this == HomeMode.BLUETOOTH_OFF

/**
 * Root home composable. Flows are collected with lifecycle awareness, so collection pauses while
 * the screen is below STARTED and each emission recomposes this function.
 */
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
    // The stereo Bluetooth report feeds two things: the module-detected flag for the actions and
    // the effective stereo value passed into HomeUi.
    val stereoReport by vm.stereoBluetooth.collectAsStateWithLifecycle()

    // Both handlers are remembered composables and are created here, during composition, before
    // the actions object below captures them.
    val fixProblem = rememberProblemFix(vm)
    val reportProblem = rememberReportProblem(vm)

    // Build the failure report off the main thread once the link has failed; cleared otherwise.
    val appContext = LocalContext.current
    // Null while the link isn't failed, and briefly null after a failure until the IO build
    // finishes, so the report QR row appears only once the report is ready.
    var failureReport by remember { mutableStateOf<GitHubIssueReport.Report?>(null) }
    // Keyed on stage, problem and detail: any change cancels a running build and starts over, so
    // the report always matches the failure currently shown.
    LaunchedEffect(home.link.stage, home.link.problem, home.link.detail) {
        failureReport =
            if (home.link.stage == LinkStage.FAILED) {
                // The report is built on Dispatchers.IO; the assignment back to failureReport
                // happens after withContext returns, on the effect's own dispatcher.
                withContext(Dispatchers.IO) { appContext.buildHomeScreenReport(vm) }
            } else {
                null
            }
    }

    // Whether the Bluetooth-source chooser is open.
    var choosingBluetooth by remember { mutableStateOf(false) }
    // Local copy of the delegated state so it can be read twice below without a second delegate
    // access.
    val stereo = stereoReport
    // Kept up to date so the remembered actions read the current value.
    val moduleDetectedState = rememberUpdatedState(stereo?.classification?.blocksWireless == true)

    // Remembered per view model, so the same HomeActions instance survives recomposition;
    // moduleDetectedState is read through a State so the remembered object still sees its latest
    // value.
    val actions =
        remember(vm) {
            object : HomeActions {
                // With a module that blocks wireless, offer the choice between the inbox radio and the
                // module; otherwise open Bluetooth settings.
                override fun chooseBluetooth() {
                    // The flag is read at tap time, so a module detected after this object was
                    // built still opens the chooser.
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

                /**
                 * Only the connection method changes; every other setting is carried over by the
                 * copy.
                 */
                override fun setConnectionMethod(method: ConnectionMethod) = vm.updateSettings { it.copy(connectionMethod = method) }

                // A shortcut to a fix.
                override fun fix(problem: LinkProblem) = fixProblem(problem)

                override fun navigate(route: Route) = navigate.invoke(route)

                override fun reportProblem() = reportProblem.invoke()

                override fun turnOnDirectVideo() = vm.turnOnDirectVideo()

                override fun startSelf() = vm.startSelf()
            }
        }

    // Null until the flow's first emission.
    val currentAddress by vm.currentPhoneAddress.collectAsStateWithLifecycle(initialValue = null)

    // HomeUi is rebuilt on every recomposition from the latest collected values; HomeContent
    // derives the mode from it.
    HomeContent(
        HomeUi(
            home = home,
            connection = connection,
            network = network,
            permissionsNeeded = permissionsNeeded,
            usual = usual,
            // The Bluetooth radio the car is offered from, reconciled with the chosen one.
            stereo =
                stereo?.classification?.let {
                    // Null when there is no stereo report or classification; otherwise combines
                    // the user's useAndroidBluetooth choice with the classification.
                    DeviceEnvironment.effective(connection.useAndroidBluetooth, it)
                },
            report = failureReport,
            currentPhoneAddress = currentAddress,
        ),
        actions,
    )

    // A pending request carries the requesting phone's name, engine and transport for the dialog
    // below.
    val pendingSwitch by vm.pendingSwitch.collectAsStateWithLifecycle()

    // Ask about the pending phone switch here only while the app can't draw overlays.
    pendingSwitch?.let { request ->
        val ctx = LocalContext.current
        // Before API 23 there is no overlay permission to check, so it counts as granted and the
        // dialog is never shown here on those versions.
        val overlayGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(ctx)
            } else {
                true
            }
        // Only when overlays are not allowed does Home show the switch question itself; otherwise
        // nothing is drawn here for the request.
        if (!overlayGranted) {
            // A missing phone name becomes an empty string; the running engine may be null when no
            // link is active.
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
    // The dialog stays while pendingChoice is non-null; picking calls choosePhone, dismissing
    // calls dismissChoice, and the dialog disappears once the flow emits null.
    pendingChoice?.let { candidates ->
        ChoosePhoneDialog(
            phones = candidates,
            onPick = vm::choosePhone,
            onDismiss = vm::dismissChoice,
        )
    }

    // Bluetooth-source chooser between the inbox radio and the module.
    if (choosingBluetooth) {
        // Arguments are positional: the current useAndroidBluetooth flag, its setter, the settings
        // opener and a close callback that resets choosingBluetooth.
        BluetoothSheet(
            connection.useAndroidBluetooth,
            vm::setUseAndroidBluetooth,
            vm::openBluetoothSettings,
            { choosingBluetooth = false },
        )
    }
}

/**
 * Report dialog: the dismiss slot toggles between the short link QR and the full report text, and
 * the confirm slot holds the share and OK buttons.
 */
@Composable
private fun ReportQrDialog(
    report: GitHubIssueReport.Report,
    onDismiss: () -> Unit,
) {
    // Default opens on the report link; the toggle switches to the full QR text.
    var showFullLog by rememberSaveable { mutableStateOf(false) }
    // Context and scope feed the share action, which runs shareConnectionLog in a coroutine tied
    // to this dialog's composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The dismiss-button slot hosts the toggle rather than a dismiss action; the dialog closes
    // through onDismissRequest, the OK button or a tap on the code.
    AlertDialog(
        onDismissRequest = onDismiss,
        dismissButton = {
            GlassButton(
                if (showFullLog) {
                    stringResource(R.string.carlink_report_qr_simple)
                } else {
                    stringResource(R.string.carlink_report_qr_with_log)
                },
                onClick = { showFullLog = !showFullLog },
            )
        },
        confirmButton = { reportQrDialogContent(scope, context, onDismiss) },
        title = { Text(stringResource(R.string.carlink_report_qr_title)) },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The QR region takes the remaining height and keeps the code centred.
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                    contentAlignment = Alignment.Center,
                ) {
                    // Square frame fitting the available region, capped at 520dp.
                    val availW: Dp = maxWidth
                    // Example: a region 340dp wide and 600dp tall gives a 340dp code; a tablet
                    // region of 800 by 700dp is capped at 520dp.
                    val size: Dp = minOf(availW, maxHeight, 520.dp)
                    // The link form is sized from the dp number, e.g. 340f for a 340dp frame; the
                    // full-log form ignores the size.
                    val payload = if (showFullLog) report.qrText else report.qrUrlFor(size.value)
                    QrCode(
                        content = payload,
                        size = size,
                        contentDescription = stringResource(R.string.carlink_report_qr_a11y),
                        modifier = Modifier.clickable(onClick = onDismiss),
                    )
                }
                // Fixed gap between the code and the log caption beneath it.
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.carlink_report_qr_log),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
        // The dialog sizes itself rather than using the platform default width.
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
        modifier = Modifier.padding(24.dp).widthIn(max = 600.dp),
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}

/** Button row of the report QR dialog: share the diagnostic log, or dismiss. */
@Composable
private fun reportQrDialogContent(scope: CoroutineScope, context: Context, onDismiss: () -> Unit) {
                // Share comes first as the primary IonButton, with OK 12dp after it; both are
                // top-aligned in the row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The share call is launched in the dialog's remembered scope, so it is
                    // cancelled if the dialog leaves composition.
                    IonButton(
                        text = stringResource(R.string.carlink_diag_log_share),
                        icon = R.drawable.carlink_ic_ios_share,
                        onClick = {
                            scope.launch {
                                shareConnectionLog(context)
                            }
                        },
                    )
                    // OK reuses the cable dialog's label and only dismisses.
                    GlassButton(
                        stringResource(R.string.carlink_home_cable_ok),
                        onClick = onDismiss,
                    )
                }
}

/**
 * Lists each candidate as a button; there is no confirm action, so the only ways out are picking a
 * phone, the later button or dismissing outside.
 */
@Composable
private fun ChoosePhoneDialog(
    phones: List<PhoneOption>,
    onPick: (PhoneOption) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            GlassButton(
                stringResource(R.string.carlink_choose_phone_later),
                onClick = onDismiss,
            )
        },
        title = {
            Text(
                text = stringResource(R.string.carlink_choose_phone_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Explanatory text above the phone buttons.
                Text(
                    text = stringResource(R.string.carlink_choose_phone_body),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // One button per candidate in list order; an empty list leaves only the body text
                // and the later button.
                phones.forEach { phone ->
                    val engine = phone.kind.engine
                    // Falls back to the address when the phone has no name.
                    val label =
                        (phone.name ?: phone.address) +
                            (engine?.let { " · " + engineName(it) }.orEmpty())
                    // Example: a phone with no name and a kind with no engine shows only its
                    // address. IPHONE gets the iPhone icon; every other kind, unknown included,
                    // gets the Android icon.
                    IonButton(
                        text = label,
                        onClick = { onPick(phone) },
                        icon =
                            if (phone.kind == PhoneKind.IPHONE) {
                                R.drawable.carlink_ic_phone_iphone
                            } else {
                                R.drawable.carlink_ic_phone_android
                            },
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}

/**
 * Returns a handler that turns a LinkProblem into a system prompt or settings screen where
 * possible, falling back to the view model. Launchers must be registered during composition, which
 * is why this is a composable and its result is remembered per view model.
 */
@Composable
fun rememberProblemFix(vm: CarLinkViewModel): (LinkProblem) -> Unit {
    // Used only for the VPN consent check below.
    val context = androidx.compose.ui.platform.LocalContext.current
    // The launchers below re-check the link once the system prompt completes.
    val permLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { vm.refreshPhones(); vm.recheckAfterFix() },
    )
    // Used for settings intents and VPN consent; any result, accepted or cancelled, triggers a
    // recheck.
    val actionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
        onResult = { vm.recheckAfterFix() },
    )
    // Remembered per vm so callers get a stable lambda; the launchers it captures are themselves
    // remembered across recompositions.
    return remember<(LinkProblem) -> Unit>(vm) {
        { problem ->
            when (problem) {
                // Asks only for what is still missing.
                LinkProblem.PERMISSIONS -> {
                    // Example: with every permission already granted the list is empty, so no
                    // prompt appears and the link is just rechecked.
                    val missing = vm.missingPermissions()
                    if (missing.isEmpty()) vm.recheckAfterFix()
                    else permLauncher.launch(missing.toTypedArray())
                }
                // VpnService.prepare returns an Intent when the user must still consent and null
                // once consent exists.
                LinkProblem.VPN_CONSENT -> {
                    val prepare = android.net.VpnService.prepare(context)
                    // With consent already given, retrying the link is enough.
                    if (prepare != null) actionLauncher.launch(prepare) else vm.retry()
                }
                else -> {
                    // Problems with a system screen get that intent; launching can throw, for
                    // example when no activity handles it, and then the view model's own fix runs
                    // instead.
                    val intent = vm.fixIntent(problem)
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
    // Pair is (string resource, drawable resource); null means the problem has no one-tap action.
    // Permission and VPN consent share the allow label.
    LinkProblem.PERMISSIONS, LinkProblem.VPN_CONSENT ->
        R.string.carlink_home_fix_allow to R.drawable.carlink_ic_check
    // Radios that are switched off all share the turn-on label.
    LinkProblem.BLUETOOTH_OFF, LinkProblem.WIFI_OFF, LinkProblem.LOCATION_OFF ->
        R.string.carlink_home_fix_turn_on to R.drawable.carlink_ic_check
    LinkProblem.OVERLAY ->
        R.string.carlink_home_fix_open_settings to R.drawable.carlink_ic_settings
    // Not joining the shared Wi-Fi and a car hotspot that is off both use the Wi-Fi icon, each
    // with its own label.
    LinkProblem.SAME_WIFI_NOT_JOINED -> R.string.carlink_home_fix_open_wifi to R.drawable.carlink_ic_wifi
    LinkProblem.CAR_HOTSPOT_OFF -> R.string.carlink_home_fix_open_hotspot to R.drawable.carlink_ic_wifi
    else -> null
}

/**
 * Asks whether to switch to another phone. Dismissing by tapping outside counts as keeping the
 * current phone.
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
    // The body is two lines joined by a newline: how the new phone would connect, then the engine
    // that would be interrupted, blank when none is running.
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

/**
 * Static help dialog; its only button and an outside tap both close it.
 */
@Composable
private fun CableHelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { IonButton(stringResource(R.string.carlink_home_cable_ok), onDismiss) },
        icon = { Icon(painterResource(R.drawable.carlink_ic_cable), null, modifier = Modifier.size(22.dp)) },
        title = { Text(stringResource(R.string.carlink_home_cable_title)) },
        text = { Text(stringResource(R.string.carlink_home_cable_body)) },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}

/**
 * Exhaustive over HomeMode with no else branch, so adding a mode fails to compile until it is
 * given a colour here.
 */
@Composable
private fun modeColor(mode: HomeMode): Color = when (mode) {
    HomeMode.CONNECTING, HomeMode.READY_PHONE, HomeMode.CABLE_ONLY -> MaterialTheme.colorScheme.primary
    HomeMode.CONNECTED           -> CarLinkTokens.colors.success
    HomeMode.FAILED              -> MaterialTheme.colorScheme.error
    HomeMode.PERMISSION, HomeMode.BLUETOOTH_OFF, HomeMode.NOT_ANSWERING -> CarLinkTokens.colors.warning
    HomeMode.READY_EMPTY         -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Stage plus the two sheets. The open flags are saveable, so an open sheet comes back after a
 * configuration change.
 */
@Composable
fun HomeContent(ui: HomeUi, actions: HomeActions) {
    var phonesOpen by rememberSaveable { mutableStateOf(false) }
    var networkOpen by rememberSaveable { mutableStateOf(false) }
    // Remembered so the stage receives the same lambda instances on each recomposition.
    val onPhones = remember { { phonesOpen = true } }
    val onNetwork = remember { { networkOpen = true } }

    HomeStageScreen(ui, actions, onPhones, onNetwork)

    if (phonesOpen) {
        // Closing flips the flag back, which removes the sheet from composition.
        val onClose = remember { { phonesOpen = false } }
        PhonesSheet(ui, actions, onClose)
    }
    if (networkOpen) {
        val onClose = remember { { networkOpen = false } }
        NetworkSheet(ui, actions, onClose)
    }
}

/**
 * Computes the mode once per recomposition and drives both the atmosphere halo and the stage
 * content from it.
 */
@Composable
private fun HomeStageScreen(
    ui: HomeUi,
    actions: HomeActions,
    onPhones: () -> Unit,
    onNetwork: () -> Unit,
) {
    val mode = homeMode(ui.home, ui.permissionsNeeded, ui.cableOnly, ui.bluetoothViaModule)
    val layout = CarLinkTokens.layout
    val dimens = CarLinkTokens.dimens
    val car = CarLinkTokens.profile == UiProfile.CAR
    // Dark-vs-light by the theme's own background luminance.
    val bg = MaterialTheme.colorScheme.background
    // Example: a background of (0.07, 0.07, 0.09) averages about 0.08, so it counts as dark and
    // the halo uses 0.85 alpha; a white background averages 1.0, counts as light and uses 0.6.
    val darkInstrument = (bg.red + bg.green + bg.blue) / 3f < 0.5f
    val phaseColor = modeColor(mode)
    // The halo is drawn stronger on dark backgrounds.
    val lightAlpha = if (darkInstrument) 0.85f else 0.6f
    // The dial's spot; null keeps the halo at its fallback centre.
    val dialSpot = remember { mutableStateOf<DialSpot?>(null) }
    // READY_EMPTY swaps its neutral mode colour for a faint primary; every other mode tints the
    // halo with its own mode colour.
    val stateTint = when (mode) {
        HomeMode.READY_EMPTY ->
            MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
        else -> phaseColor
    }
    // Fallback halo centre when no dial spot is known.
    val heroCenter = if (layout.isLandscape) Offset(0.72f, 0.45f) else Offset(0.5f, 0.30f)
    // A failed connection dims the halo.
    val stageTint = stateTint.copy(alpha = stateTint.alpha * lightAlpha * (if (mode == HomeMode.FAILED) 0.55f else 1f))
    // Before the dial has been measured the spot is null: the centre falls back to heroCenter and
    // blurRadius is passed as null.
    val spot = dialSpot.value
    val blurCenter = spot?.center ?: heroCenter
    // Example: a dial 320px wide has radius 160, so the blur radius is 336px.
    val blurRadius = spot?.radius?.let { it * 2.1f }
    val blob = dialSpot.value
    // The second blob sits 0.35 of the root height above the first; from the portrait fallback
    // (0.5, 0.30) that is (0.5, -0.05), just above the top edge.
    val secondBlobCenter = blob?.center?.let { Offset(it.x, it.y - 0.35f) } ?: Offset(heroCenter.x, heroCenter.y - 0.35f)
    // Example of blobTint alpha: FAILED on a dark theme with an opaque error colour gives 1 × 0.85
    // × 0.55 ≈ 0.47; READY_EMPTY on a light theme gives 0.45 × 0.6 = 0.27.
    Atmosphere(
        modifier = Modifier.fillMaxSize(),
        blobTint = stageTint,
        blobCenter = blurCenter,
        blob2Center = secondBlobCenter,
        blurRadius = blurRadius,
        tethered = true,
    ) {
        // Runs in the Atmosphere content box; dialSpot is passed down so the dial can write its
        // measured spot.
        homeStageAtmosphere(
            onPhones = onPhones,
            actions = actions,
            layout = layout,
            dimens = dimens,
            onNetwork = onNetwork,
            car = car,
            mode = mode,
            ui = ui,
            dialSpot = dialSpot,
        )
    }
}

// Content of the home stage's atmosphere: the top bar above a stage that places
// the hero text, the status list or strip, and the dial.
@Composable
fun BoxScope.homeStageAtmosphere(
  onPhones: () -> Unit,
  actions: HomeActions,
  layout: WindowLayout,
  dimens: CarLinkDimens,
  onNetwork: () -> Unit,
  car: Boolean,
  mode: HomeMode,
  ui: HomeUi,
  dialSpot: MutableState<DialSpot?>,
) {
  // Insets padding keeps the top bar and the stage clear of system bars and display cutouts.
  Column(Modifier
    .fillMaxSize()
    .windowInsetsPadding(WindowInsets.safeDrawing), Arrangement.Top, Alignment.Start) {
    // The settings tap is wrapped into a navigation to Route.SETTINGS.
    TopBar(onPhones, { actions.navigate(Route.SETTINGS) })
    // Weight makes the stage take all the height under the top bar; its constraints decide
    // landscape below.
    BoxWithConstraints(Modifier
      .fillMaxWidth()
      .weight(1f)) {
      // Landscape only when the stage is wider than tall AND the window is at
      // least MEDIUM wide.
      val landscape = maxWidth > maxHeight && layout.width >= WidthClass.MEDIUM

      // Compact windows get the narrower margin and the row-style status list.
      val compact = layout.width == WidthClass.COMPACT
      val margin = if (compact) dimens.compactMargin else dimens.screenMargin

      // Tap handlers for the status slots.
      val tapsRef = remember(actions) { actions::chooseBluetooth }
      // StatusTaps takes the handlers positionally: the Bluetooth chooser, the network sheet
      // opener and the phones sheet opener. The chooser reference is remembered per actions
      // instance.
      val taps = StatusTaps(tapsRef, onNetwork, onPhones)
      // Bottom padding: the car profile uses the gutter, other profiles twice the target gap.
      val gutter = if (car) dimens.gutter else (2 * dimens.targetGap)
      // Passed to HomeStage as its status gap, with stepGap as its column gap; e.g. a 16dp gutter
      // gives 24dp here in the car profile and 32dp between columns.
      val heroFilledGutter = if (car) dimens.gutter * 1.5f else dimens.gutter
      val stepGap = 2 * dimens.gutter
      // Arguments by position: modifier, landscape, status gap, column gap, dial min and max, then
      // the copy, panel, strip and dial slots. The car profile lets the dial range over 300–560dp,
      // others 176–520dp.
      HomeStage(Modifier.fillMaxSize()
        .padding(start = margin, end = margin, bottom = gutter),
        landscape, heroFilledGutter, stepGap,
        if (car) 300.dp else 176.dp,
        if (car) 560.dp else 520.dp,
        { dense, showSteps ->
          HeroText(mode, ui, actions, dense, showSteps, !landscape)
        },
        {
          // The panel and the strip each build their own item list from the same mode, HomeUi and
          // taps.
          val items = statusItems(mode, ui, taps)
          if (compact) StatusRows(items) else StatusPanel(items)
        },
        {
          // The strip shows under the panel in both orientations.
          StatusStrip(statusItems(mode, ui, taps))
        },
        {
          // The dial reports its centre (as a fraction of the root size) and its
          // radius into the spot state.
          val onDialMeasured = remember { { c: LayoutCoordinates ->
            val containerW = c.findRootCoordinates().size.width.toFloat()
            // Both dimensions come from the root, so the centre below is a fraction of the whole
            // window rather than of the stage.
            val containerH = c.findRootCoordinates().size.height.toFloat()
            // A transient zero-size coordinate would make these ratios
            // Infinity/NaN — guard so a bad measure never NaN's the layout.
            val hasSize = (containerW > 0 && containerH > 0)
            if (hasSize) {
              // Example: on a 1080×2400 root, a dial centred at (540, 720) becomes (0.5, 0.3); a
              // dial 600px wide stores radius 300.
              val dialCenterInContainer = c.localToRoot(Offset(c.size.width / 2f, c.size.height / 2f))
              val next = DialSpot(
                Offset(
                  dialCenterInContainer.x / containerW,
                  dialCenterInContainer.y / containerH
                ),
                c.size.width / 2f
              )
              // Only a changed spot is written, so repeated layout passes at the same position
              // leave the state untouched.
              if (next != dialSpot.value) dialSpot.value = next
            }
          }}

          // The callback is attached to the dial, so each layout that moves or resizes it updates
          // the halo centre.
          HomeDial(mode, ui, Modifier.onGloballyPositioned(onDialMeasured))
        }
      )
    }
  }
}

// Content of the home dial: the connection glyph, engine text, transport line and
// step label for each home mode, sized relative to the available width.
@Composable
private fun BoxWithConstraintsScope.HomeDialContent(
    mode: HomeMode,
    c: CarLinkExtColors,
    cs: ColorScheme,
    kind: PhoneKind,
    ui: HomeUi,
    engine: String?,
    link: LinkState,
) {
    // All sizes derive from the dial's inner width. Example: 300dp gives a 102dp glyph, a 56.1dp
    // connected check and 15dp gaps; below 150dp the dial is compact and uses smaller captions.
    val dim = maxWidth
    val glyph = dim * 0.34f
    val compact = dim < 150.dp
    val caption = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.titleSmall

    // Cross-fades the whole column when the mode changes; the content reads m, the mode being
    // drawn, so an exiting column keeps its own glyph.
    AnimatedContent(
        targetState = mode,
        transitionSpec = {
            fadeIn(tween(CarMotion.MEDIUM)) togetherWith fadeOut(tween(CarMotion.MEDIUM))
        },
        label = "dial",
    ) { m ->
        val transport = link.transport
        Column(
            verticalArrangement = Arrangement.spacedBy(dim * 0.05f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (m) {
                // Check mark plus an elapsed clock counting from connectedSince.
                HomeMode.CONNECTED -> {
                    val elapsed by rememberElapsedMillis(ui.home.connectedSince)
                    Icon(
                        painterResource(R.drawable.carlink_ic_check_circle_filled),
                        null,
                        Modifier.size(glyph * 0.55f),
                        tint = c.success,
                    )
                    // Tabular figures keep every digit the same width, so the clock doesn't shift
                    // sideways as it ticks.
                    Text(
                        formatElapsed(elapsed),
                        color = cs.onSurface,
                        maxLines = 1,
                        style = (if (compact) {
                            MaterialTheme.typography.headlineMedium
                        } else {
                            MaterialTheme.typography.displaySmall
                        }).tabular(),
                    )
                }
                // The three modes share the phone glyph; only its tint differs.
                HomeMode.CONNECTING, HomeMode.NOT_ANSWERING, HomeMode.READY_PHONE -> {
                    val tint = when (m) {
                        HomeMode.CONNECTING -> cs.primary
                        HomeMode.NOT_ANSWERING -> c.warning
                        else -> cs.onSurface
                    }
                    // The icon follows the phone kind resolved in HomeDial.
                    Icon(painterResource(phoneIcon(kind)), null, Modifier.size(glyph), tint = tint)
                }
                HomeMode.CABLE_ONLY ->
                    Icon(painterResource(R.drawable.carlink_ic_usb), null, Modifier.size(glyph), tint = cs.onSurface)
                // No phone yet and missing permissions both show the app mark.
                HomeMode.READY_EMPTY, HomeMode.PERMISSION ->
                    CarLinkMark(Modifier.size(glyph))
                HomeMode.BLUETOOTH_OFF ->
                    Icon(painterResource(R.drawable.carlink_ic_bluetooth_disabled), null, Modifier.size(glyph), tint = c.warning)
                HomeMode.FAILED ->
                    Icon(painterResource(R.drawable.carlink_ic_error_filled), null, Modifier.size(glyph), tint = cs.error)
            }

            // Engine text beneath the glyph (hidden while stepping on a compact dial).
            val stepping = m == HomeMode.CONNECTING || m == HomeMode.NOT_ANSWERING
            // Example: a compact dial while CONNECTING hides the engine name to leave room for the
            // step label; a CONNECTED dial shows it at any size.
            if (engine != null && m != HomeMode.READY_EMPTY && m != HomeMode.PERMISSION && m != HomeMode.BLUETOOTH_OFF && !(compact && stepping)) {
                Text(
                    engine,
                    color = cs.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = caption,
                )
            }

            // Transport line in connected mode (hidden when compact).
            if (m == HomeMode.CONNECTED && transport != null && !compact) {
                // Chooses the cable or wireless label; the icon may additionally reflect the
                // wireless path.
                val cable = transport == Transport.USB
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painterResource(transportIcon(transport, ui.network?.path)),
                        null,
                        Modifier.size(dim * 0.08f),
                        tint = c.success,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        stringResource(
                            if (cable) R.string.carlink_transport_cable else R.string.carlink_transport_wireless,
                        ).uppercase(),
                        color = c.success,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // Step label while connecting or not answering.
            if (stepping) {
                // NOT_ANSWERING holds at the first step; CONNECTING maps the link step with
                // activeStep, whose 0..3 result always indexes one of the four step names.
                val step = if (m == HomeMode.NOT_ANSWERING) 0 else activeStep(link)
                Text(
                    stepNames()[step].uppercase(),
                    color = if (m == HomeMode.NOT_ANSWERING) c.warning else cs.primary,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Tabular figures. */
private fun TextStyle.tabular(): TextStyle =
    copy(fontFeatureSettings = "tnum")

/** Hero copy that animates between home modes; the transition is instant when motion is reduced. */
@Composable
private fun HeroText(
    mode: HomeMode,
    ui: HomeUi,
    actions: HomeActions,
    dense: Boolean,
    steps: Boolean,
    centered: Boolean,
) {
    // With reduced motion every tween lasts 0ms, so mode changes swap at once.
    val reduce = LocalReduceMotion.current
    val align = if (centered) Alignment.TopCenter else Alignment.TopStart
    // Incoming copy fades in while sliding up by a twelfth of its height; outgoing copy fades out
    // in half the duration.
    AnimatedContent(
        targetState = mode,
        transitionSpec = {
            val dur = if (reduce) 0 else CarMotion.MEDIUM
            (fadeIn(tween(dur)) +
                slideInVertically(
                    animationSpec = tween(dur, easing = CarMotion.emphasizedDecelerate)
                ) { it / 12 }) togetherWith fadeOut(tween(dur / 2))
        },
        contentAlignment = align,
        label = "hero",
    ) { m ->
        Column(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .then(if (centered) Modifier.fillMaxWidth() else Modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            // Rendered for m, the target state of this slot, so exiting copy keeps its own text
            // during the fade.
            HeroCopy(m, ui, actions, dense, steps, centered)
        }
    }
}

/**
 * Hero block of the home screen: eyebrow, title, transport badge, body, notices,
 * progress line and the action rows for the current [HomeMode].
 */
@Composable
private fun ColumnScope.HeroCopy(
    mode: HomeMode,
    ui: HomeUi,
    actions: HomeActions,
    dense: Boolean,
    steps: Boolean,
    centered: Boolean,
) {
    // Tokens are read once here; the car profile widens spacers and caps throughout the block.
    val dimens = CarLinkTokens.dimens
    val colors = CarLinkTokens.colors
    val c = MaterialTheme.colorScheme
    val car = CarLinkTokens.profile == UiProfile.CAR
    // One gap between the hero's sections; wider when not dense.
    val sectionGap = if (dense) dimens.gutter else dimens.gutter * 1.5f
    val align = if (centered) TextAlign.Center else TextAlign.Start
    val link = ui.home.link
    val engine = link.engine
    // Empty when no engine is set, so titles formatted with it still build.
    val engineName = engine?.let { engineName(it) } ?: ""
    // The link's phone name, else the default phone's, else the generic "iPhone" label.
    val phone = ui.home.defaultPhone
    // The chosen name is passed through isolate before being embedded in the strings below.
    val phoneName = isolate(
        link.phoneName ?: phone?.name ?: stringResource(R.string.carlink_home_kind_iphone),
    )
    // The usual-path hint exists only in READY_PHONE and only when the saved usual path equals the
    // current network path; otherwise it is null and skipped.
    val usual = ui.usual?.takeIf { mode == HomeMode.READY_PHONE && it.path == ui.network?.path }

    // As called from this file, dense is true in landscape, so the eyebrow pulses only in
    // portrait.
    TellTale(
        text = stringResource(
            when (mode) {
                HomeMode.CONNECTED -> R.string.carlink_home_eyebrow_connected
                HomeMode.CONNECTING -> R.string.carlink_home_eyebrow_connecting
                HomeMode.FAILED, HomeMode.BLUETOOTH_OFF -> R.string.carlink_home_eyebrow_problem
                HomeMode.PERMISSION -> R.string.carlink_home_eyebrow_setup
                HomeMode.NOT_ANSWERING -> R.string.carlink_home_eyebrow_not_answering
                else -> R.string.carlink_home_eyebrow_ready
            },
        ),
        color = modeColor(mode),
        pulse = !dense,
    )

    // Example: a portrait phone gets 18dp, the car profile 28dp, and any dense layout 12dp.
    Spacer(Modifier.height(if (dense) 12.dp else if (car) 28.dp else 18.dp))

    // Every mode yields a title and body pair; the when is exhaustive, so a new mode must be
    // handled here.
    val (head, body) = when (mode) {
        HomeMode.CONNECTED -> {
            // connectedSince drives the elapsed time in the body, which updates as
            // rememberElapsedMillis ticks.
            val startedAt = ui.home.connectedSince
            val elapsed by rememberElapsedMillis(startedAt)
            stringResource(R.string.carlink_home_connected_title, engineName) to
                stringResource(
                    R.string.carlink_home_connected_body,
                    phoneName,
                    pathName(ui.network?.path, link.transport),
                    formatElapsed(elapsed),
                )
        }
        // Body choice is ordered: head-unit server first, then any link that isn't an Android
        // wireless wait, then Android waiting on a phone not yet connected, then Android waiting
        // with the phone already connected.
        HomeMode.CONNECTING -> stringResource(R.string.carlink_home_connecting_title, engineName) to
            when {
                headUnitServer(ui) -> stringResource(R.string.carlink_home_server_waiting, phoneName)
                !androidWaiting(ui) -> stringResource(R.string.carlink_home_connecting_body, phoneName)
                !sessionPhoneConnected(ui) -> stringResource(R.string.carlink_home_connecting_connect_bluetooth, phoneName)
                else -> stringResource(R.string.carlink_home_connecting_android_wireless, phoneName)
            }
        // The body names the default phone's engine and the current wireless path; the engine text
        // is empty when the kind has no engine.
        HomeMode.READY_PHONE -> stringResource(
            R.string.carlink_home_ready_phone_title,
            phoneName,
        ) to
            stringResource(
                R.string.carlink_home_ready_phone_body,
                phone?.kind?.engine?.let { engineName(it) } ?: "",
                pathName(ui.network?.path, Transport.WIRELESS),
            )
        // Module-handled Bluetooth gets its own body because pairing happens elsewhere.
        HomeMode.READY_EMPTY -> stringResource(R.string.carlink_home_ready_title) to
            stringResource(
                if (ui.bluetoothViaModule) R.string.carlink_home_ready_module_body else R.string.carlink_home_ready_body,
            )
        HomeMode.CABLE_ONLY -> stringResource(R.string.carlink_home_cable_only_title) to
            stringResource(R.string.carlink_home_cable_only_body)
        // Failure copy comes from the link problem through failureCopy.
        HomeMode.FAILED -> failureCopy(link)
        HomeMode.PERMISSION -> stringResource(R.string.carlink_home_permission_title) to
            stringResource(R.string.carlink_home_permission_body)
        HomeMode.BLUETOOTH_OFF -> stringResource(R.string.carlink_home_bt_off_title) to
            stringResource(R.string.carlink_home_bt_off_body)
        // Title: the iPhone wording only for a wireless CarPlay link. Body: USB beats every other
        // case, then the head-unit server, then Android Auto, else the iPhone body.
        HomeMode.NOT_ANSWERING -> {
            val usb = link.transport == Transport.USB
            stringResource(
                if (usb || link.engine != Engine.CARPLAY) {
                    R.string.carlink_home_not_answering_title
                } else {
                    R.string.carlink_home_not_answering_title_iphone
                },
            ) to
                stringResource(
                    when {
                        usb -> R.string.carlink_home_not_answering_body_usb
                        headUnitServer(ui) -> R.string.carlink_home_server_waiting
                        link.engine == Engine.ANDROID_AUTO -> R.string.carlink_home_not_answering_body_android
                        else -> R.string.carlink_home_not_answering_body_iphone
                    },
                    phoneName,
                )
        }
    }

    // Longer titles step down the display scale.
    val headStyle = when {
        // Example: a 9-character title uses displayLarge, a 20-character one displayMedium, and a
        // 30-character one displaySmall.
        head.length <= 14 -> MaterialTheme.typography.displayLarge
        head.length <= 26 -> MaterialTheme.typography.displayMedium
        else -> MaterialTheme.typography.displaySmall
    }.copy(
        lineBreak = LineBreak.Heading,
    )
    // Marked as a heading and a polite live region so screen readers announce title changes
    // without interrupting speech.
    Text(
        text = head,
        color = c.onSurface,
        textAlign = align,
        style = headStyle,
        modifier =
            Modifier.semantics {
                heading()
                liveRegion = LiveRegionMode.Polite
            },
    )
    // Transport badge on the active link: glyph plus the transport phrase.
    if (link.transport != null &&
        (mode == HomeMode.CONNECTING || mode == HomeMode.NOT_ANSWERING || mode == HomeMode.CONNECTED)
    ) {
        // Non-null here because of the check above.
        val transport = link.transport
        Spacer(Modifier.height(if (car) 18.dp else 12.dp))
        val usb = transport == Transport.USB
        // Four phrases from two choices: cable or wireless, and connected or still connecting.
        val base =
            when {
                usb && mode == HomeMode.CONNECTED -> R.string.carlink_transport_connected_cable
                usb -> R.string.carlink_transport_connecting_cable
                mode == HomeMode.CONNECTED -> R.string.carlink_transport_connected_wireless
                else -> R.string.carlink_transport_connecting_wireless
            }
        // Over USB the wireless path is ignored, so neither the icon nor the text mentions it.
        val path = if (usb) null else ui.network?.path
        var text = stringResource(base)
        val iconRes = transportIcon(transport, path)
        // A wireless path is appended to the transport phrase via carlink_transport_with_path.
        if (path != null) text = stringResource(R.string.carlink_transport_with_path, text, wirelessPathName(path))
        // CONNECTED uses the success colour; the two in-progress modes use their mode colour.
        TransportBadge(
            icon = iconRes,
            text = text,
            tint = if (mode == HomeMode.CONNECTED) colors.success else modeColor(mode),
        )
    }
    Spacer(Modifier.height(if (car) 16.dp else 10.dp))
    // Body width is capped at 760dp in the car profile and 520dp elsewhere.
    Text(
        text = body,
        color = c.onSurfaceVariant,
        textAlign = align,
        // Body copy uses paragraph line breaking.
        style = MaterialTheme.typography.bodyLarge.copy(lineBreak = LineBreak.Paragraph),
        modifier =
            Modifier.widthIn(
                max =
                    if (car) {
                        760.dp
                    } else {
                        520.dp
                    },
            ),
    )
    // The contextual notice, shown only while connecting.
    if (mode == HomeMode.CONNECTING) {
        // Both the text and its icon come from the link; a null notice text adds nothing.
        noticeText(link)?.let { notice ->
            Spacer(Modifier.height(if (car) 18.dp else 12.dp))
            NoticeLine(text = notice, icon = noticeIcon(link))
        }
    }
    // The "usually this way" line (READY_PHONE only, when the usual path is the current one).
    usual?.let { u ->
        Spacer(Modifier.height(if (car) 14.dp else 8.dp))
        // The text is built from the usual record by usualText.
        TransportInline(
            icon = R.drawable.carlink_ic_schedule,
            text = usualText(u),
            color = colors.onSurfaceTertiary,
        )
    }

    // The failed stage, marked inside the progress row.
    if (mode == HomeMode.FAILED) {
        // No progress row when failedStep gives null; a missing transport is treated as wireless
        // when naming the steps.
        failedStep(link)?.let { f ->
            Spacer(Modifier.height(sectionGap))
            ProgressLine(
                names = failureStepNames(link.transport ?: Transport.WIRELESS),
                active = f,
                failed = true,
                modifier = Modifier.widthIn(max = 720.dp),
            )
        }
    }
    // The stage line while a link is forming; holds at the start when not answering.
    if (mode == HomeMode.CONNECTING || mode == HomeMode.NOT_ANSWERING) {
        // As called here, steps is false in portrait, where the dial shows the step label instead;
        // landscape shows the full progress line.
        if (steps) {
            Spacer(Modifier.height(sectionGap))
            val holding = mode == HomeMode.NOT_ANSWERING
            // holding pins the line at step 0 while the phone isn't answering.
            ProgressLine(
                names = stepNames(),
                active = if (holding) 0 else activeStep(link),
                modifier = Modifier.widthIn(max = 720.dp),
                holding = holding,
            )
        }
    }

    Spacer(Modifier.height(sectionGap))
    // Action row: FlowRow wraps when the width gets tight.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(dimens.targetGap, if (centered) Alignment.CenterHorizontally else Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(dimens.targetGap),
        itemVerticalAlignment = Alignment.CenterVertically,
        modifier = Modifier,
    ) { HeroActions(mode, ui, actions, engineName, phoneName, car, dimens, colors, this) }

    // Offers starting Android Auto on this screen.
    if (ui.connection.offersAndroidAutoOnScreen(mode.isIdle)) {
        // Shown only when the connection state offers on-screen Android Auto for the current idle
        // flag.
        Spacer(Modifier.height(dimens.targetGap))
        GlassButton(
            text = stringResource(R.string.carlink_home_aa_on_screen),
            onClick = actions::startSelf,
            icon = R.drawable.carlink_ic_android,
        )
    }

    // When auto-connect is paused, name it and offer a deliberate retry.
    if (ui.connection.autoConnectPaused && (mode == HomeMode.READY_PHONE || mode == HomeMode.READY_EMPTY)) {
        // Offered only in the two ready modes, and only while auto-connect is paused.
        Spacer(Modifier.height(dimens.targetGap))
        FlowRow(
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            TertiaryButton(
                text = stringResource(R.string.carlink_home_retry_auto),
                onClick = actions::resumeAutoConnect,
            )
        }
    }
}

/** The hero's action row, one set of actions per [HomeMode]. */
@Composable
private fun HeroActions(
    mode: HomeMode,
    ui: HomeUi,
    actions: HomeActions,
    engine: String,
    phoneName: String,
    car: Boolean,
    dimens: CarLinkDimens,
    colors: CarLinkExtColors,
    row: FlowRowScope,
) {
    // The link and the default phone feed the per-mode branches below.
    val link = ui.home.link
    val phone = ui.home.defaultPhone

    // with(row) puts FlowRowScope in reach of the buttons.
    with(row) {
        when (mode) {
            HomeMode.CONNECTED -> {
                // Click lambdas are remembered per actions instance, so the buttons keep a stable
                // onClick across recompositions.
                IonButton(
                    text = stringResource(R.string.carlink_home_return, engine),
                    onClick = remember(actions) { { actions.returnToProjection() } },
                    icon = R.drawable.carlink_ic_play_arrow_filled,
                )
                GlassButton(
                    text = stringResource(R.string.carlink_home_disconnect),
                    onClick = remember(actions) { { actions.disconnect() } },
                    icon = R.drawable.carlink_ic_link_off,
                )
            }
            // Up to three buttons: direct video when the notice says there is no picture,
            // Bluetooth settings while Android Auto waits on a phone that isn't connected, and
            // Cancel in every case.
            HomeMode.CONNECTING -> {
                if (
                    link.notice?.kind ==
                    LinkNoticeKind.NO_PICTURE
                ) {
                    IonButton(
                        text =
                            stringResource(
                                R.string.carlink_home_direct_video_action,
                            ),
                        onClick =
                            remember(actions) {
                                { actions.turnOnDirectVideo() }
                            },
                        icon =
                            R.drawable.carlink_ic_display_settings,
                    )
                }
                if (androidWaiting(ui) && !sessionPhoneConnected(ui)) {
                    IonButton(
                        text =
                            stringResource(R.string.carlink_home_bluetooth_settings),
                        onClick =
                            remember(actions) {
                                { actions.openBluetoothSettings() }
                            },
                        icon = R.drawable.carlink_ic_bluetooth,
                    )
                }
                GlassButton(
                    text = stringResource(R.string.carlink_home_cancel),
                    onClick = remember(actions) { { actions.disconnect() } },
                    icon = R.drawable.carlink_ic_close,
                )
            }
            HomeMode.READY_PHONE -> {
                // homeMode yields READY_PHONE only with a default phone, so this check mainly
                // narrows the nullable type.
                if (phone != null) {
                    IonButton(
                        text = stringResource(R.string.carlink_home_connect),
                        onClick = remember(actions, phone) { { actions.connect(phone) } },
                        icon = R.drawable.carlink_ic_link,
                    )
                }
            }
            HomeMode.CABLE_ONLY -> {
                // Saveable so the help dialog survives rotation; the flag lives in this branch and
                // is dropped when the mode changes.
                var cableHelp by rememberSaveable { mutableStateOf(false) }
                IonButton(
                    text = stringResource(R.string.carlink_home_how_to_connect),
                    onClick = { cableHelp = true },
                    icon = R.drawable.carlink_ic_usb,
                )
                if (cableHelp) {
                    CableHelpDialog(
                        onDismiss = { cableHelp = false },
                    )
                }
            }
            HomeMode.FAILED -> {
                // repairPhone is the failed phone only when offersRepair allows it, else null.
                FailureActions(
                    link = link,
                    network = ui.network,
                    actions = actions,
                    repairPhone = failedPhone(ui).takeIf { offersRepair(link) },
                )
                TertiaryButton(
                    text = stringResource(R.string.carlink_report_action),
                    onClick = remember(actions) { { actions.reportProblem() } },
                    icon = R.drawable.carlink_ic_bug_report,
                )
                // The report QR row appears only once the IO-built report exists; tapping the row
                // opens the larger ReportQrDialog.
                ui.report?.let { report ->
                    var expanded by rememberSaveable { mutableStateOf(false) }
                    if (expanded) {
                        ReportQrDialog(
                            report = report,
                            onDismiss = { expanded = false },
                        )
                    }
                    Row(
                        Modifier.clickable(
                            onClickLabel =
                                stringResource(
                                    R.string.carlink_home_report_expand,
                                ),
                            onClick = { expanded = true },
                        ),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Small QR of the quick link: 132dp in the car profile, 112dp otherwise.
                        QrCode(
                            content = report.quickUrl,
                            size = if (car) 132.dp else 112.dp,
                            contentDescription =
                                stringResource(
                                    R.string.carlink_report_qr_a11y,
                                ),
                        )
                        Text(
                            text =
                                stringResource(
                                    R.string.carlink_home_report_scan,
                                ),
                            modifier = Modifier.widthIn(max = 220.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceTertiary,
                        )
                    }
                }
            }
            HomeMode.PERMISSION ->
                IonButton(
                    text = stringResource(R.string.carlink_home_permission_action),
                    onClick = remember(actions) { { actions.requestPermissions() } },
                    icon = R.drawable.carlink_ic_check,
                )
            HomeMode.BLUETOOTH_OFF ->
                IonButton(
                    text = stringResource(R.string.carlink_home_bt_off_action),
                    onClick = remember(actions) { { actions.openBluetoothSettings() } },
                    icon = R.drawable.carlink_ic_bluetooth,
                )
            HomeMode.NOT_ANSWERING -> {
                IonButton(
                    text = stringResource(R.string.carlink_home_try_again),
                    onClick = remember(actions) { { actions.retry() } },
                    icon = R.drawable.carlink_ic_refresh,
                )
                // This cancel calls disconnect, as the CONNECTING cancel does.
                GlassButton(
                    text = stringResource(R.string.carlink_home_cancel),
                    onClick = remember(actions) { { actions.disconnect() } },
                    icon = R.drawable.carlink_ic_close,
                )
            }
            HomeMode.READY_EMPTY -> {
                // No pairing button when Bluetooth goes through the module.
                if (!ui.bluetoothViaModule) {
                    GlassButton(
                        text = stringResource(R.string.carlink_home_pair_action),
                        onClick = remember(actions) { { actions.pairPhone() } },
                        icon = R.drawable.carlink_ic_bluetooth,
                    )
                }
            }
        }
    }
}

/**
 * Maps each problem to a (title, body) string resource pair; null falls back to the engine failure
 * copy. The when has no else, so every LinkProblem must appear here.
 */
internal fun failureCopyRes(problem: LinkProblem?): Pair<Int, Int> =
    when (problem) {
        LinkProblem.ENGINE ->
            R.string.carlink_home_error_engine_title to R.string.carlink_home_error_engine_body
        LinkProblem.PERMISSIONS ->
            R.string.carlink_home_error_permissions_title to R.string.carlink_home_error_permissions_body
        LinkProblem.VPN_CONSENT ->
            R.string.carlink_home_error_vpn_title to R.string.carlink_home_error_vpn_body
        LinkProblem.BLUETOOTH_OFF ->
            R.string.carlink_home_error_bt_off_title to R.string.carlink_home_error_bt_off_body
        LinkProblem.WIFI_OFF ->
            R.string.carlink_home_error_wifi_off_title to R.string.carlink_home_error_wifi_off_body
        LinkProblem.OVERLAY ->
            R.string.carlink_home_error_overlay_title to R.string.carlink_home_error_overlay_body
        LinkProblem.LOCATION_OFF ->
            R.string.carlink_home_error_location_off_title to R.string.carlink_home_error_location_off_body
        LinkProblem.SAME_WIFI_NOT_JOINED ->
            R.string.carlink_home_error_wifi_not_joined_title to
                R.string.carlink_home_error_wifi_not_joined_body
        LinkProblem.CAR_HOTSPOT_OFF ->
            R.string.carlink_home_error_hotspot_off_title to R.string.carlink_home_error_hotspot_off_body
        LinkProblem.CARPLAY_AUTH_MISSING ->
            R.string.carlink_home_error_auth_title to R.string.carlink_home_error_auth_body
        LinkProblem.NO_IPHONE_SELECTED ->
            R.string.carlink_home_error_iphone_title to R.string.carlink_home_error_iphone_body
        LinkProblem.CAR_HOTSPOT_DETAILS_MISSING ->
            R.string.carlink_home_error_hotspot_details_title to
                R.string.carlink_home_error_hotspot_details_body
        LinkProblem.SAME_WIFI_DETAILS_MISSING ->
            R.string.carlink_home_error_wifi_details_title to
                R.string.carlink_home_error_wifi_details_body
        LinkProblem.PHONE_NOT_PAIRED ->
            R.string.carlink_home_error_not_paired_title to R.string.carlink_home_error_not_paired_body
        LinkProblem.PAIRING_LOST ->
            R.string.carlink_home_error_pairing_lost_title to
                R.string.carlink_home_error_pairing_lost_body
        LinkProblem.PHONE_REFUSED_WIFI ->
            R.string.carlink_home_error_refused_title to R.string.carlink_home_error_refused_body
        LinkProblem.PHONE_NEVER_REACHED_CAR ->
            R.string.carlink_home_error_unreached_title to R.string.carlink_home_error_unreached_body
        LinkProblem.PHONE_WIFI_OFF ->
            R.string.carlink_home_error_wifi_phone_off_title to
                R.string.carlink_home_error_wifi_phone_off_body
        LinkProblem.LINK_TOO_WEAK ->
            R.string.carlink_home_error_weak_title to R.string.carlink_home_error_weak_body
        LinkProblem.PHONE_DID_NOT_ANSWER ->
            R.string.carlink_home_error_no_answer_title to R.string.carlink_home_error_no_answer_body
        LinkProblem.BLUETOOTH ->
            R.string.carlink_home_error_bluetooth_title to R.string.carlink_home_error_bluetooth_body
        LinkProblem.USB ->
            R.string.carlink_home_error_usb_title to R.string.carlink_home_error_usb_body
        LinkProblem.EXTERNAL_BLUETOOTH ->
            R.string.carlink_home_error_external_bt_title to
                R.string.carlink_home_error_external_bt_body
        LinkProblem.EXTERNAL_MODULE ->
            R.string.carlink_home_error_external_module_title to
                R.string.carlink_home_error_external_module_body
        LinkProblem.HEAD_UNIT_SERVER_OFF ->
            R.string.carlink_home_error_hu_server_title to R.string.carlink_home_error_hu_server_body
        LinkProblem.HEAD_UNIT_SERVER_STUCK ->
            R.string.carlink_home_error_hu_server_stuck_title to
                R.string.carlink_home_error_hu_server_stuck_body
        null ->
            R.string.carlink_home_error_engine_title to R.string.carlink_home_error_engine_body
    }

/**
 * Resolves the title and body copy for the link's problem. The engine name is
 * resolved here, where the composition is, not in the state.
 *
 * For a car hotspot that is off, a device without Wi-Fi Direct support gets
 * its own body text.
 */
@Composable
internal fun failureCopy(link: LinkState): Pair<String, String> {
    // Resource ids come first; only the body may be swapped below.
    val (titleRes, bodyRes) = failureCopyRes(link.problem)
    // Example: CAR_HOTSPOT_OFF on a device without Wi-Fi Direct swaps to the no-direct body; with
    // support it keeps the standard body.
    val body =
        if (link.problem == LinkProblem.CAR_HOTSPOT_OFF && !wifiDirectHere()) {
            R.string.carlink_home_error_hotspot_off_body_no_direct
        } else {
            bodyRes
        }
    // The title takes the phone's name, or a generic phone word when the link has none.
    val phoneName =
        link.phoneName ?: stringResource(R.string.carlink_home_error_pairing_lost_phone)
    // The body always gets the engine name as its format argument, empty when the link has no
    // engine; strings without a placeholder ignore the extra argument.
    return stringResource(titleRes, phoneName) to
        stringResource(body, link.engine?.let { engineName(it) } ?: "")
}

/**
 * Checks Wi-Fi Direct support once and remembers the answer for as long as this call site stays in
 * composition.
 */
@Composable
private fun wifiDirectHere(): Boolean {
    val context = LocalContext.current
    return remember { WifiDirectSupport.supported(context) }
}

/**
 * A hotspot-credentials dialog: an SSID field (pre-filled when known) and a
 * secure password field with a reveal toggle, validated with the 8–63 rule +
 * Save gating.
 */
@Composable
fun WifiPasswordDialog(
    hotspot: Boolean,
    knownSsid: String?, // non-null ⇒ "join <SSID>" title; else the typed fallback
    onSave: (ssid: String, password: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Field state is saveable and seeded from knownSsid only on first composition; a later change
    // to knownSsid doesn't reset what was typed.
    var ssid by rememberSaveable { mutableStateOf(knownSsid ?: "") }
    var password by rememberSaveable { mutableStateOf("") }
    var reveal by rememberSaveable { mutableStateOf(false) }
    // Save needs a non-empty password that also passes WifiDetails.isValid for the typed SSID and
    // password.
    val valid = password.isNotEmpty() && WifiDetails(ssid, password).isValid()
    // Example: 7 characters shows the error, 8 or 63 clear it, 64 shows it again; an empty field
    // shows the hint instead of the error.
    val showError = password.isNotEmpty() && password.length !in 8..63

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = scheme.surfaceContainerHigh,
        title = {
            val titleText =
                when {
                    // Hotspot wording wins over a known SSID.
                    hotspot -> stringResource(R.string.carlink_home_error_hotspot_details_title)
                    knownSsid != null -> stringResource(R.string.carlink_home_same_wifi_title, isolate(knownSsid))
                    else -> stringResource(R.string.carlink_home_wifi_dialog_title)
                }
            Text(titleText)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val msg =
                    when {
                        hotspot -> stringResource(R.string.carlink_home_hotspot_description2)
                        knownSsid != null -> stringResource(R.string.carlink_home_wifi_dialog_description2)
                        else -> stringResource(R.string.carlink_home_wifi_dialog_description)
                    }
                Text(msg, style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant)
                OutlinedTextField(
                    value = ssid,
                    onValueChange = { ssid = it },
                    label = { Text(stringResource(R.string.carlink_home_wifi_network_name_header)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Masked unless reveal is on.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.carlink_home_wifi_password_header)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    visualTransformation = if (reveal) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(
                            onClick = { reveal = !reveal },
                            modifier =
                                Modifier.semantics {
                                    // Verbose TalkBack hint for the reveal toggle.
                                    contentDescription =
                                        if (reveal) "Hide hotspot password" else "Reveal hotspot password"
                                },
                        ) {
                            Icon(
                                imageVector = if (reveal) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = null,
                            )
                        }
                    },
                    supportingText = {
                        when {
                            // The error takes precedence; a non-empty password of valid length
                            // shows no supporting text.
                            showError ->
                                Text(
                                    stringResource(R.string.carlink_home_wifi_password_error),
                                    color = scheme.error,
                                )
                            password.isEmpty() ->
                                Text(stringResource(R.string.carlink_home_wifi_password_description))
                        }
                    },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(ssid, password) }, enabled = valid) {
                // Save passes the typed values unchanged; closing the dialog is left to the
                // caller's onSave.
                Text(stringResource(R.string.carlink_home_wifi_save_to_dongle))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.carlink_home_wifi_cancel)) }
        },
    )
}

// True while a wireless Android Auto link is at its first steps and Bluetooth is not handled by the module.
private fun androidWaiting(ui: HomeUi): Boolean {
    // Example: an Android Auto wireless link at step 2 is no longer waiting; at step 1 it is,
    // unless Bluetooth goes through the module.
    val link = ui.home.link
    return link.engine == Engine.ANDROID_AUTO && link.transport == Transport.WIRELESS &&
        link.step <= 1 && !ui.bluetoothViaModule
}

// Whether the paired phone named by the current link is connected.
private fun sessionPhoneConnected(ui: HomeUi): Boolean =
    ui.home.phones.firstOrNull { it.name == ui.home.link.phoneName }?.connected ?: false

@Composable
private fun TopBar(onPhones: () -> Unit, onSettings: () -> Unit) {
    // The margin matches the stage's horizontal margin, so the bar lines up with the content
    // below.
    val dims = CarLinkTokens.dimens
    val car = CarLinkTokens.profile == UiProfile.CAR
    val gutter =
        if (CarLinkTokens.layout.width == WidthClass.COMPACT) dims.compactMargin
        else dims.screenMargin
    // Row height adds 8dp in the car profile.
    Row(
        Modifier
            .fillMaxWidth()
            .height(dims.topBar + if (car) 8.dp else 0.dp)
            .padding(horizontal = gutter),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CarLinkMark(Modifier.size(if (car) 34.dp else 24.dp))
        Spacer(Modifier.width(if (car) 16.dp else 12.dp))
        // Weight pushes the two buttons to the end; the title is a heading for accessibility.
        Text(
            stringResource(R.string.app_name),
            Modifier.weight(1f).semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
        // Opens the phones sheet through onPhones.
        GlassButton(
            stringResource(R.string.carlink_choose_phone),
            onClick = onPhones,
        )
        Spacer(Modifier.width(dims.targetGap))
        RoundGlassIconButton(
            R.drawable.carlink_ic_settings,
            stringResource(R.string.carlink_home_settings),
            onClick = onSettings,
        )
    }
}

/** Maps link.step onto the dial's zero-based active step (0..3). */
private fun activeStep(link: LinkState): Int = when {
    // Steps 0 and 1 both map to the first slot; e.g. step 3 lights slot 2, any step of 4 or more
    // lights the last slot, and negative steps land on 0.
    link.step <= 1 -> 0
    link.step == 2 -> 1
    link.step == 3 -> 2
    else -> 3
}

/**
 * Four labels in step order; index i matches activeStep's result i.
 */
@Composable
private fun stepNames(): List<String> = listOf(
    stringResource(R.string.carlink_home_step_reaching),
    stringResource(R.string.carlink_home_step_answered),
    stringResource(R.string.carlink_home_step_linking),
    stringResource(R.string.carlink_home_step_picture),
)

@Composable
private fun HomeDial(mode: HomeMode, ui: HomeUi, modifier: Modifier) {
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    val link = ui.home.link
    val color = modeColor(mode)
    // CONNECTING shows progress over four steps; NOT_ANSWERING the same four steps pinned at 0 and
    // indeterminate; PERMISSION, CABLE_ONLY, BLUETOOTH_OFF and READY_EMPTY get a plain reading in
    // their mode colour.
    val reading =
        when (mode) {
            HomeMode.CONNECTED -> DialReading(color, progress = 1f)
            HomeMode.CONNECTING ->
                DialReading(
                    color,
                    totalSteps = 4,
                    activeStep = activeStep(link),
                )
            HomeMode.READY_PHONE -> DialReading(color, solidRing = true)
            HomeMode.FAILED -> DialReading(color, progress = 1f, attention = true)
            HomeMode.NOT_ANSWERING -> DialReading(color, totalSteps = 4, activeStep = 0, indeterminate = true)
            else -> DialReading(color)
        }
    // With a running engine the kind follows it; with none, the default phone's kind, else
    // UNKNOWN.
    val kind =
        when (link.engine) {
            Engine.CARPLAY -> PhoneKind.IPHONE
            Engine.ANDROID_AUTO -> PhoneKind.ANDROID
            null -> ui.home.defaultPhone?.kind ?: PhoneKind.UNKNOWN
        }
    // Same order for the engine caption: the link's engine, then the default phone's; null hides
    // the caption.
    val primaryText = link.engine?.let { engineName(it) } ?: ui.home.defaultPhone?.kind?.engine?.let { engineName(it) }

    LinkDial(reading, modifier) {
        // These constraints give HomeDialContent the dial's inner width to scale from.
        BoxWithConstraints(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            // Glyph, elapsed time or step, engine and transport for the mode.
            HomeDialContent(mode, colors, scheme, kind, ui, primaryText, link)
        }
    }
}

// Recovery buttons for a failed link, chosen by its problem.
@Composable
private fun FailureActions(
    link: LinkState,
    network: NetworkPreview?,
    actions: HomeActions,
    repairPhone: PairedPhone?,
) {
    // Order of choice: a one-tap fix first, then a branch per problem, then Try again with either
    // repair or Diagnostics.
    val problem = link.problem
    val fix = oneTapFix(problem)
    // A problem with a known one-tap fix gets that action as the primary button.
    if (problem != null && fix != null) {
        // The tap goes through actions.fix, which HomeScreen routes to rememberProblemFix.
        IonButton(stringResource(fix.first), { actions.fix(problem) }, icon = fix.second)
        // When the phones can't share a Wi-Fi, offer Wi-Fi Direct as the fallback where it is
        // available here.
        if (problem == LinkProblem.SAME_WIFI_NOT_JOINED || problem == LinkProblem.CAR_HOTSPOT_OFF) {
            if (wifiDirectHere()) {
                GlassButton(
                    stringResource(R.string.carlink_home_fix_use_direct),
                    { actions.setConnectionMethod(ConnectionMethod.WIFI_DIRECT) },
                    icon = R.drawable.carlink_ic_p2p,
                )
            }
        }
        // Early return: problems with a one-tap action get no other failure buttons.
        return
    }
    // Wraps the repair button; it draws nothing when repairPhone is null.
    val repair: @Composable () -> Unit = {
        failureActions(repairPhone, actions)
    }
    when (problem) {
        LinkProblem.PHONE_NOT_PAIRED, LinkProblem.PAIRING_LOST -> {
            IonButton(stringResource(R.string.carlink_home_pair_action), actions::pairPhone, icon = R.drawable.carlink_ic_bluetooth)
        }

        // Bluetooth failures open settings and, when a phone qualifies, add the repair button.
        LinkProblem.BLUETOOTH -> {
            IonButton(stringResource(R.string.carlink_home_open_bluetooth_settings), actions::openBluetoothSettings, icon = R.drawable.carlink_ic_bluetooth)
            repair()
        }

        // Missing Wi-Fi details: ask for them here, with Wi-Fi Direct as the fallback.
        LinkProblem.SAME_WIFI_DETAILS_MISSING, LinkProblem.CAR_HOTSPOT_DETAILS_MISSING -> {
            // The dialog flag lives in this branch; leaving the branch drops it.
            var asking by rememberSaveable { mutableStateOf(false) }
            IonButton(stringResource(R.string.carlink_home_same_wifi_enter), { asking = true }, icon = R.drawable.carlink_ic_lock)
            GlassButton(stringResource(R.string.carlink_home_fix_use_direct), { actions.setConnectionMethod(ConnectionMethod.WIFI_DIRECT) }, icon = R.drawable.carlink_ic_p2p)
            if (asking) {
                val isHotspot = problem == LinkProblem.CAR_HOTSPOT_DETAILS_MISSING
                // Example: for same-Wi-Fi details the currently joined SSID is preferred over the
                // saved one; a blank result is passed as null, so the dialog uses its generic
                // title.
                val known = if (isHotspot) network?.savedHotspot else (network?.joinedSsid ?: network?.savedSameWifi)
                WifiPasswordDialog(
                    isHotspot,
                    known?.takeIf { it.isNotBlank() },
                    { ssid, pass ->
                        if (isHotspot) actions.saveCarHotspot(ssid, pass) else actions.saveSameWifi(ssid, pass)
                        // The dialog closes only after the save call; cancel closes it without
                        // saving.
                        asking = false
                    },
                    { asking = false },
                )
            }
        }

        LinkProblem.NO_IPHONE_SELECTED -> {
            IonButton(stringResource(R.string.carlink_home_pair_action), actions::pairPhone, icon = R.drawable.carlink_ic_bluetooth)
        }

        // The fix lives in Android Auto's settings, with Try again as the secondary.
        LinkProblem.HEAD_UNIT_SERVER_OFF, LinkProblem.HEAD_UNIT_SERVER_STUCK -> {
            // actions.fix routes through rememberProblemFix, which opens the problem's intent when
            // the view model supplies one.
            IonButton(stringResource(R.string.carlink_home_open_aa_settings), { actions.fix(problem) }, icon = R.drawable.carlink_ic_settings)
            GlassButton(stringResource(R.string.carlink_home_try_again), actions::retry, icon = R.drawable.carlink_ic_refresh)
        }

        LinkProblem.PHONE_REFUSED_WIFI, LinkProblem.PHONE_NEVER_REACHED_CAR -> {
            val path = network?.path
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

        LinkProblem.EXTERNAL_BLUETOOTH, LinkProblem.EXTERNAL_MODULE -> {
            IonButton(stringResource(R.string.carlink_home_diagnostics), { actions.navigate(Route.DIAGNOSTICS) }, icon = R.drawable.carlink_ic_monitor_heart)
        }

        LinkProblem.USB -> {
            // USB sync failures: a guide on how to connect the cable, plus Diagnostics.
            var cableHelp by rememberSaveable { mutableStateOf(false) }
            IonButton(stringResource(R.string.carlink_home_how_to_connect), { cableHelp = true }, icon = R.drawable.carlink_ic_usb)
            GlassButton(stringResource(R.string.carlink_home_diagnostics), { actions.navigate(Route.DIAGNOSTICS) }, icon = R.drawable.carlink_ic_monitor_heart)
            if (cableHelp) {
                CableHelpDialog(onDismiss = { cableHelp = false })
            }
        }

        else -> {
            // Covers every remaining problem, null included; Diagnostics appears only when there
            // is no phone to repair.
            IonButton(stringResource(R.string.carlink_home_try_again), actions::retry, icon = R.drawable.carlink_ic_refresh)
            if (repairPhone != null) repair() else GlassButton(
                stringResource(R.string.carlink_home_diagnostics),
                { actions.navigate(Route.DIAGNOSTICS) },
                icon = R.drawable.carlink_ic_monitor_heart,
            )
        }
    }
}

/** Offers the repair button for [repairPhone]; with no phone to repair it shows nothing. */
@Composable
private fun failureActions(
    repairPhone: PairedPhone?,
    actions: HomeActions,
): Unit? =
    repairPhone?.let { phone -> RepairButton(phone, remember(actions) { actions::forgetAndRepair }) }

private fun getAskingValue(askingDelegate: MutableState<Boolean>): Boolean = askingDelegate.value

private fun setAskingValue(
    askingDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    askingDelegate.value = value
}

private fun getCableHelpValue(cableHelpDelegate: MutableState<Boolean>): Boolean = cableHelpDelegate.value

private fun setCableHelpValue(
    cableHelpDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    cableHelpDelegate.value = value
}

/**
 * Names the link the phone is connected over. A USB cable wins regardless of the wireless path;
 * over the air the label follows the path.
 */
@Composable
private fun pathName(
    path: WirelessPath?,
    transport: Transport?,
): String =
    stringResource(
        when {
            // Example: a USB link over SAME_WIFI still reads as USB; a wireless link with a null
            // path, WIFI_DIRECT or any other path reads as direct.
            transport == Transport.USB -> R.string.carlink_home_path_usb
            path == WirelessPath.SAME_WIFI -> R.string.carlink_home_path_same_wifi
            path == WirelessPath.CAR_HOTSPOT -> R.string.carlink_home_path_hotspot
            else -> R.string.carlink_home_path_direct
        },
    )

/**
 * Places the copy, panel, strip and dial side by side in landscape and stacked otherwise,
 * sizing the dial between [dialMin] and [dialMax].
 */
@Composable
private fun HomeStage(
    modifier: Modifier,
    landscape: Boolean,
    statusGap: Dp,
    columnGap: Dp,
    dialMin: Dp,
    dialMax: Dp,
    copy: @Composable (Boolean, Boolean) -> Unit,
    panel: @Composable () -> Unit,
    strip: @Composable () -> Unit,
    dial: @Composable () -> Unit,
) = BoxWithConstraints(modifier = modifier) {
    if (landscape) {
        // The dial is this wide, and the column holding the copy, panel and strip takes whatever
        // width is left. For example, 800x400 with statusGap 16 and columnGap 24 gives min(464,
        // 384) - 24 = 360. coerceIn throws if dialMin exceeds dialMax.
        val dialSize =
            (minOf(maxWidth * 0.58f, maxHeight - statusGap) - columnGap).coerceIn(dialMin, dialMax)
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(columnGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copy, panel and strip stack inside the weighted column with statusGap between them.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Landscape passes dense = true and steps = true.
                copy(landscape, true)
                Spacer(Modifier.height(statusGap))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { panel() }
                Spacer(Modifier.height(statusGap))
                strip()
            }
            // The dial keeps its clamped square; the column's weight(1f) takes the rest.
            Box(Modifier.size(dialSize), contentAlignment = Alignment.Center) { dial() }
        }
    } else {
        // Example: a 400×800 stage with statusGap 24 and columnGap 32 gives min(400, 432) − 64 −
        // 48 = 288, inside 176..520; a very small stage is pushed up to dialMin.
        val dialSize =
            (minOf(maxWidth, maxHeight * 0.54f) - columnGap * 2 - statusGap * 2).coerceIn(dialMin, dialMax)
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Portrait passes dense = false and steps = false, so the dial carries the step label.
            copy(landscape, false)
            Spacer(Modifier.height(columnGap))
            // The dial sits between the copy and the status panel, one column gap below the copy.
            Box(Modifier.size(dialSize), contentAlignment = Alignment.Center) { dial() }
            Spacer(Modifier.height(statusGap))
            panel()
            Spacer(Modifier.height(statusGap))
            strip()
        }
    }
}
