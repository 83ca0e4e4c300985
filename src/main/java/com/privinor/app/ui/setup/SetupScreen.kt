/*
 * Runs a multi-step setup flow as a Compose screen, with steps such as welcome, permissions, car
 * brand, interface size, pairing and done. SetupScreen holds the saveable flow state and re-reads
 * the OS grant state on every resume. It also drives a chain of grant prompts and owns a
 * PairingSession for the pair step. All of this is packed into one immutable SetupUi value plus a
 * SetupScreenActions object. SetupContent and the composables below it only render that SetupUi:
 * they pick one or two panes, animate between steps, and choose copy, colours and buttons from the
 * step and from the link that sessionOf treats as belonging to this setup. User input goes back
 * through SetupActions, and results from launched system activities bump a read counter so the
 * derived permission list is rebuilt.
 */
package com.privinor.app.ui.setup

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinor.app.BuildConfig
import com.privinor.app.R
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.HomeState
import com.privinor.app.ui.VehicleChoice
import com.privinor.app.ui.components.CarLinkMark
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.isolate
import com.privinor.app.ui.components.phoneIcon
import com.privinor.app.ui.home.NoticeLine
import com.privinor.app.ui.home.failureCopy
import com.privinor.app.ui.home.noticeIcon
import com.privinor.app.ui.home.noticeText
import com.privinor.app.ui.home.oneTapFix
import com.privinor.app.ui.home.rememberProblemFix
import com.privinor.app.ui.premium.Atmosphere
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.premium.ProgressLine
import com.privinor.app.ui.premium.RoundGlassIconButton
import com.privinor.app.ui.premium.TellTale
import com.privinor.app.ui.settings.CarBrandNote
import com.privinor.app.ui.settings.CarBrandPicker
import com.privinor.app.ui.settings.GlassGroup
import com.privinor.app.ui.settings.GroupDivider
import com.privinor.app.ui.settings.Preset
import com.privinor.app.ui.settings.PresetGrid
import com.privinor.app.ui.settings.ScalePreview
import com.privinor.app.ui.settings.SettingsRow
import com.privinor.app.ui.settings.Tag
import com.privinor.app.ui.settings.carBrandLabel
import com.privinor.app.ui.settings.interfaceSizeLabel
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.theme.CarLinkDimens
import com.privinor.app.ui.theme.CarLinkExtColors
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.CarMotion
import com.privinor.app.ui.theme.LocalReduceMotion
import com.privinor.app.ui.theme.WidthClass
import com.privinor.core.connection.PairingSession
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkNoticeKind
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.UnifiedSettings
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The fourth constructor argument is not saved, so a restored phone always comes back with false
 * there. listToPhone must read the fields in the order phoneToList writes them.
 */
private val phoneSaver = listSaver<PairedPhone?, String>(
    save = { phoneToList(it) },
    restore = ::listToPhone,
)

/**
 * Owns every piece of mutable setup state and turns it into one SetupUi per composition. The step,
 * cable mode, found phone, connected address, discoverable deadline, asked flag and last car name
 * are rememberSaveable, so they survive recreation. The permission chain, waiting flag and read
 * counter use plain remember and start fresh. start seeds the first step and, when it is PAIR,
 * also switches the screen into pair-only mode. onExit runs only through the exit lambda, after
 * vm.finishSetup.
 */
@Composable
fun SetupScreen(
    vm: CarLinkViewModel,
    start: SetupStep,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    // The MutableState holder is kept as well as the delegate because setupPairingEffect and
    // SetupScreenActions read and write this same holder.
    val stepState = rememberSaveable { mutableStateOf(start) }
    var step by stepState
    // Cable mode changes which link sessionOf accepts (USB instead of wireless to the found
    // phone). It also changes which cards, notices and buttons the pair step shows.
    val cableState = rememberSaveable { mutableStateOf(false) }
    var cable by cableState
    // Saved through phoneSaver, so a restored phone keeps only its address, name and kind. A null
    // phone is saved as an empty list and restored as null.
    val foundState = rememberSaveable(stateSaver = phoneSaver) { mutableStateOf<PairedPhone?>(null) }
    var found by foundState
    // Holds the address vm.connect was last called for, so the Paired effect below connects to a
    // given address once. Because it is saveable, this also holds across recreation.
    val connectedForState = rememberSaveable { mutableStateOf<String?>(null) }
    var connectedFor by connectedForState
    // Deadline (on the elapsedRealtime clock) until which this phone stays discoverable.
    var visibleUntil by rememberSaveable { mutableLongStateOf(0L) }
    // Ensures the automatic discoverable request fires at most once per setup; both makeVisible
    // functions set it before launching.
    val askedVisibleState = rememberSaveable { mutableStateOf(false) }
    var askedVisible by askedVisibleState
    // The car name last seen while waiting to pair, kept so it survives the live session going away.
    var lastCarName by rememberSaveable { mutableStateOf<String?>(null) }

    // Re-read the system permission state every time the setup screen is (re)shown, in particular
    // after the user comes back from a system settings page. The permission rows are derived from
    // this (see `permissions` below) rather than tracked as local flags, so a row is only ticked
    // once the OS has actually granted it.
    val readsState = remember { mutableIntStateOf(0) }
    // The delegate is used for reading here; readsState itself goes to the actions so they can
    // bump the same counter.
    var reads by readsState
    // Runs on every ON_RESUME, including the first one, so returning from a settings page changes
    // reads. The block must end with onPauseOrDispose, which has nothing to undo here.
    LifecycleResumeEffect(Unit) {
        reads++
        onPauseOrDispose { }
    }
    // Grant checks run synchronously and are redone only when reads changes: on each resume, after
    // each launcher result, and when an action bumps the counter.
    val permissions = remember(reads) { readPermissions(context) }
    // The ordered permissions-chain contains the items the user explicitly asked for; the re-read
    // status still decides what remains incomplete. While a grant prompt is on screen the chain
    // never advances.
    val chainState = remember { mutableStateOf<Set<SetupItem>?>(null) }
    // null means no permission chain is running; a non-null set holds the items already requested
    // in the current run.
    var chain by chainState
    // True while a grant dialog or settings page is expected to come back. Both launcher callbacks
    // and onPhonesChanged set it false again, and the chain effect does nothing while it is true.
    val waitingState = remember { mutableStateOf(false) }
    var waiting by waitingState
    // These flows come from the view model and are only read here to build SetupUi and the
    // known-phone list.
    val vehicle by vm.vehicle.collectAsStateWithLifecycle()
    val unified by vm.unified.collectAsStateWithLifecycle()
    val wirelessUnavailable by vm.wirelessUnavailable.collectAsStateWithLifecycle()
    val home by vm.home.collectAsStateWithLifecycle()

    // A new session on entering or leaving the pair step: setupPairingEffect starts it on the pair
    // step and closes the one it replaces.
    val pairing = remember(step == SetupStep.PAIR) { PairingSession(context) }
    // The coroutine scope is handed to the actions for work that outlives one event handler.
    val scope = rememberCoroutineScope()
    // Must receive this exact pairing instance so its DisposableEffect restarts whenever the keyed
    // remember above produces a new session. The key is the boolean step == PAIR, so moving
    // between other steps keeps the same session object.
    setupPairingEffect(pairing, stepState)
    // pairState feeds the car-name memory, both LaunchedEffects below and the pairing field of
    // SetupUi.
    val pairState by pairing.state.collectAsStateWithLifecycle()

    // Remember the last car name shown while waiting to pair.
    (pairState as? PairingSession.State.Waiting)?.carName?.let {
        // This runs during composition, so the saveable name is written only when a new name
        // differs from the stored one.
        if (it != lastCarName) lastCarName = it
    }
    // The result map is ignored: clearing waiting and bumping reads makes the chain effect decide
    // from the freshly re-read grants instead.
    val runtime =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            waiting = false
            reads++
        }
    // Used for settings pages and other grant activities; the result code is ignored, and the
    // re-read after return decides whether the row is granted.
    val system =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            waiting = false
            reads++
        }

    // The result code of a make-discoverable request is the granted duration in seconds.
    val discover =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Worked example: a result of 120 at elapsedRealtime 50_000 sets the deadline to
            // 170_000 ms. A zero or negative code leaves the earlier deadline untouched. The
            // multiplication is done in Long, so large durations do not overflow Int.
            if (it.resultCode > 0) visibleUntil = SystemClock.elapsedRealtime() + it.resultCode * 1000L
        }

    // This local version launches the system discoverable intent directly, without the try/catch
    // of the top-level makeVisible of the same name.
    fun makeVisible() {
        askedVisible = true
        discover.launch(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE))
    }

    // Refresh the clock every five seconds so the discoverable window lapses on screen.
    val now by produceState(SystemClock.elapsedRealtime(), visibleUntil) {
        // produceState is keyed on visibleUntil, so a new deadline restarts this loop with an
        // immediate fresh sample and the visible state appears at once. The lapse of a window, by
        // contrast, shows up to five seconds late.
        while (true) {
            value = SystemClock.elapsedRealtime()
            delay(5_000)
        }
    }
    // Ask once to make the phone discoverable on entering pairing.
    LaunchedEffect(step, pairState is PairingSession.State.BluetoothOff) {
        // Keyed on the step and on whether pairing reports BluetoothOff, so it rechecks on
        // entering PAIR and whenever Bluetooth flips to or from off. It fires only in wireless
        // mode, before any request was made, with no phone found, and while the session is
        // Waiting. If Bluetooth turns on but the state at that moment is not yet Waiting, the keys
        // do not change again, so no request is made.
        if (step == SetupStep.PAIR && !cable && !askedVisible &&
            found == null && pairState is PairingSession.State.Waiting
        ) {
            makeVisible()
        }
    }
    // When the car pairs, record the phone and connect to it once per address.
    LaunchedEffect(pairState) {
        // Any state other than Paired ends this run; the effect reruns on every pairState change.
        val paired = pairState as? PairingSession.State.Paired ?: return@LaunchedEffect
        // A kind chosen earlier is kept only for the same address and only if it is not UNKNOWN;
        // otherwise the session's kind is used. Example: the user picked IPHONE for address A and
        // the session reports UNKNOWN for A, so IPHONE stays. A session for address B uses B's own
        // kind.
        val detectedKind = found?.kind?.takeIf { found?.address == paired.address && it != PhoneKind.UNKNOWN } ?: paired.kind
        // Replaced wholesale: the session's phone name wins, then the earlier name, then an empty
        // string, and the last argument is always false.
        found =
            PairedPhone(
                address = paired.address,
                name = paired.phoneName ?: found?.name.orEmpty(),
                kind = detectedKind,
                false,
            )
        // Connects only once the kind is known, and only for an address not yet connected. A phone
        // with UNKNOWN kind waits until the kind buttons in PairActions set one.
        if (detectedKind != PhoneKind.UNKNOWN && connectedFor != paired.address) {
            connectedFor = paired.address
            // found was just assigned above, so the assertion refers to the new phone built from
            // the paired address.
            vm.connect(found!!)
        }
    }
    // The problem-fix handler comes from the home screen and is handed to the actions for the
    // one-tap fix buttons.
    val fixProblem = rememberProblemFix(vm)

    // Shared by the close button and by the done and cancel buttons, so the view model is told
    // setup finished on each of these exits.
    val exit: () -> Unit =
        {
            vm.finishSetup()
            onExit()
        }

    val chooseCable: (Boolean) -> Unit = { cable = it }
    // Arguments are positional and must stay in the order of SetupScreenActions' constructor.
    // State holders are passed rather than values so the actions write the very states this screen
    // reads.
    val actions =
        SetupScreenActions(
            start, exit, stepState, chainState, waitingState, readsState, permissions, system, context, scope,
            runtime, vm, askedVisibleState, discover, foundState, connectedForState, cableState, chooseCable, fixProblem,
        )

    // System back is always intercepted here and handed to actions.back.
    BackHandler { actions.back() }
    // Drives the permission chain. It reruns when reads or the step changes and does nothing if no
    // chain has started or a prompt is still open. nextToAllow works from the current grants and
    // the set already asked. Its result is added to the chain and only its first item is
    // requested. Once nothing remains, or the step is no longer PERMISSIONS, the chain is reset to
    // null.
    LaunchedEffect(reads, step) {
        val asked = chain ?: return@LaunchedEffect
        if (waiting) return@LaunchedEffect
        val next = SetupPermissions.nextToAllow(permissions, asked)
        if (step == SetupStep.PERMISSIONS && next.isNotEmpty()) {
            chain = asked + next.map { it.item }
            val item = next.first().item
            // Only the first remaining item is requested; the resulting resume decides what comes next.
            if (item.grant == GrantKind.RUNTIME) {
                waiting = true
                // The permission strings of every remaining entry go into one system request, not
                // only those of the first item.
                runtime.launch(next.flatMap { it.permissions }.toTypedArray())
            } else {
                // For a VPN item waiting stays false, so the chain is not held up waiting for a
                // callback; other non-runtime grants wait for the system launcher to return.
                waiting = item.grant != GrantKind.VPN
                actions.allow(item)
            }
            return@LaunchedEffect
        }
        // Clearing the chain stops later resumes from continuing a run the user did not start
        // again.
        chain = null
    }
    // -- render ---------------------------------------------------------------------------------
    // SystemClock.elapsedRealtime, not wall time, so the deadline is unaffected by clock changes.
    val pairingOpen = now < visibleUntil
    val link = home.link
    // Up to three paired phones, unresolved kinds dropped.
    val phones = home.phones.filter { it.kind != PhoneKind.UNKNOWN }.take(3)
    // One immutable snapshot for rendering. pairOnly follows start, not the current step, so a
    // flow begun elsewhere stays a full setup when it reaches PAIR.
    val ui =
        SetupUi(
            step = step,
            permissions = permissions,
            carBrand = vehicle.brand,
            detectedBrand = vehicle.detected,
            pairing = pairState,
            // The live car name while the car is pairing now, else the last one remembered.
            carName = (pairState as? PairingSession.State.Waiting)?.carName ?: lastCarName,
            visible = pairingOpen,
            link = link,
            phone = found,
            knownPhones = phones,
            cable = cable,
            wirelessUnavailable = wirelessUnavailable,
            pairOnly = start == SetupStep.PAIR,
            interfaceSize = unified.interfaceSize,
        )
    // Rendering reads nothing but ui and actions, so all visible state must be routed through
    // SetupUi.
    SetupContent(ui = ui, actions = actions)
}

/**
 * Each read/write pair reads or assigns the value of a state holder, for code that holds the
 * holder itself rather than a delegate.
 */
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

/**
 * Uses longValue, the primitive accessor of MutableLongState, so the deadline is read without
 * boxing.
 */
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

/**
 * Uses intValue, the primitive accessor of MutableIntState; bumping the counter through a holder
 * changes what remember(reads) sees.
 */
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

/**
 * Read-only accessors for the states collected from the view model flows.
 */
private fun readVehicle(state: State<VehicleChoice>) = state.value

private fun readUnified(state: State<UnifiedSettings>) = state.value

private fun readWirelessUnavailable(state: State<Boolean>) = state.value

private fun readHome(state: State<HomeState>) = state.value

@Composable
private fun setupPairingEffect(
    pairing: PairingSession,
    step: MutableState<SetupStep>,
) {
    // Keyed on the session instance: when a new PairingSession is remembered, the old effect is
    // disposed first and closes its session. The new one is started only if the step is PAIR at
    // that moment. A session created on leaving PAIR is therefore closed later without ever being
    // started, and leaving composition closes whatever session is current.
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
    // Mirrors the launcher callbacks: it ends the wait and bumps reads so grants are re-read, then
    // asks the view model to reload the phone list.
    waiting.value = false
    reads.intValue++
    vm.refreshPhones()
}

private fun readNow(state: State<Long>) = state.value

/**
 * Marks the request as made before launching, so a launch that throws still counts as the one
 * automatic request. Any throwable from the launch is caught and ignored.
 */
fun makeVisible(
    askedVisible: MutableState<Boolean>,
    discover: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    askedVisible.value = true
    try {
        discover.launch(PairingSession.discoverableIntent())
    }
    catch (_: Throwable) {
    }
}

/**
 * Writes address, name and kind enum name, in that order, which is the order listToPhone reads
 * back. It is declared on SaverScope to match the save signature listSaver expects.
 */
fun SaverScope.phoneToList(phone: PairedPhone?): List<String> =
    if (phone == null) {
        emptyList()
    } else {
        listOf(phone.address, phone.name, phone.kind.name)
    }

/**
 * Only a list of exactly three entries is rebuilt; any other size, including the empty list saved
 * for null, restores null. PhoneKind.valueOf throws for a name that is not one of the enum's
 * entries.
 */
fun listToPhone(list: List<String>): PairedPhone? =
    if (list.size == 3) PairedPhone(list[0], list[1], PhoneKind.valueOf(list[2]), false) else null

/** Launches [intent], running [fallback] if the launch throws. */
fun launchOr(
    launcher: ActivityResultLauncher<Intent>,
    intent: Intent,
    fallback: () -> Unit,
) {
    // A launch can throw, for example ActivityNotFoundException when nothing handles the intent;
    // in that case fallback runs instead of the exception propagating.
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
    // The SDK level decides which items appear and which runtime permission strings each item
    // needs.
    val sdk = Build.VERSION.SDK_INT
    return SetupPermissions.items(sdk).map { (item, perms) ->
        val granted =
            when (item.grant) {
                // Granted only when every listed permission is granted; an item with an empty list
                // counts as granted, since all on an empty list is true.
                GrantKind.RUNTIME -> perms.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
                GrantKind.OVERLAY -> Settings.canDrawOverlays(context)
                // PowerManager may be null or the call may throw; either counts as not granted.
                GrantKind.BATTERY -> {
                    // The result may be null when the service is missing; comparing with true
                    // turns both null and a caught throw into not granted.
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
        // Pairs each item with its permission strings and live grant status, in the order
        // SetupPermissions.items returns them.
        SetupPermission(item, perms, granted)
    }
}

// ── setup content ──────────────────────────────────────────────────────────────

@Composable
private fun stepColor(ui: SetupUi): Color {
    // Accent colour for the background blob, chosen by the first matching branch. Example: on PAIR
    // a failed session gives the error colour even when a phone is found, while DONE always gives
    // success.
    val carlink = CarLinkTokens.colors
    val scheme = MaterialTheme.colorScheme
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

        // Bluetooth being off only counts as a warning in wireless mode; in cable mode this branch
        // is skipped.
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
    // An IDLE link never counts, whatever its transport.
    if (ui.link.stage == LinkStage.IDLE) return null
    return if (ui.cable) {
        if (ui.link.transport != Transport.USB) null else ui.link
    } else {
        val phone = ui.phone ?: return null
        // Matched by phone name only: a wireless link to a phone with another name gives null.
        // Example: the found phone is "Phone A" and a wireless link reports "Phone A", so that
        // link is returned.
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
internal fun SetupContent(
    ui: SetupUi,
    actions: SetupActions,
) {
    val dimens = CarLinkTokens.dimens
    // A compact width class switches to the narrower compact margin.
    val compact = CarLinkTokens.layout.width == WidthClass.COMPACT
    val margin = if (compact) dimens.compactMargin else dimens.screenMargin

    // The same accent, at 55% alpha, tints the primary blob behind the whole screen.
    val accent = stepColor(ui)
    Atmosphere(
        modifier = Modifier.fillMaxSize(),
        blobTint = accent.copy(alpha = 0.55f),
        blobCenter = Offset(0.74f, 0.5f),
        blob2Center = Offset(0.7f, -0.2f),
    ) {
        // SetupLayout runs in Atmosphere's BoxScope, which it needs as a BoxScope extension.
        SetupLayout(ui, actions, margin, dimens)
    }

}

/**
 * The content shown for one setup step. On a landscape viewport it's a two-pane row (copy left,
 * step panel right); otherwise it stacks copy above panel in a single scrollable column. Either
 * pane scrolls when the content is taller than the viewport.
 *
 * @param ui        the immutable view state
 * @param landscape whether the two-pane row layout is used
 * @param margin    the horizontal padding around the content
 * @param viewport  the minimum height of each pane
 * @param dimens    the theme dimensions
 * @param actions   the screen's interaction contract
 * @param step      the step being shown
 */
@Composable
private fun AnimatedContentScope.SetupStepContent(
    ui: SetupUi,
    landscape: Boolean,
    margin: Dp,
    viewport: Dp,
    dimens: CarLinkDimens,
    actions: SetupActions,
    step: SetupStep,
) {
    // The view state with the animated step substituted in.
    val shown = ui.copy(step = step)

    // Each pane gets its own ScrollPane, so copy and panel scroll independently. The weights split
    // the width left after the fixed 2 × gutter spacer, 46 to 54.
    if (landscape) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = margin),
            horizontalArrangement = Arrangement.Start,
            // Top-align the panes.
            verticalAlignment = Alignment.Top,
        ) {
            // Copy / explanation (left).
            ScrollPane(modifier = Modifier.weight(0.46f), viewport = viewport) { StepCopy(shown, actions) }
            Spacer(Modifier.width(2 * dimens.gutter))
            // The step panel (right).
            ScrollPane(modifier = Modifier.weight(0.54f), viewport = viewport) { StepPanel(shown, actions) }
        }
    } else {
        // Single scrollable column: copy on top, the step panel below.
        ScrollPane(modifier = Modifier.fillMaxWidth().padding(horizontal = margin), viewport = viewport) {
            // In the stacked layout copy and panel share one scroll, separated by one and a half
            // gutters.
            StepCopy(shown, actions)
            Spacer(Modifier.height(dimens.gutter * 1.5f))
            StepPanel(shown, actions)
        }
    }
}

/**
 * A scrollable Column that fills the available height, is at least the viewport tall, centers
 * short content, and scrolls when it overflows.
 *
 * @param modifier   the sizing the enclosing layout (a weighted [Row] pane or a [fillMaxWidth]) gives it
 * @param viewport   the minimum height of the pane
 * @param content    the scrollable body
 */
@Composable
private fun ScrollPane(
    modifier: Modifier,
    viewport: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters. fillMaxHeight before verticalScroll bounds the scroll viewport.
    // heightIn after it applies to the scrolled content, so content shorter than the viewport is
    // stretched to the viewport height and centred, while taller content grows past it and
    // scrolls. The vertical padding sits inside the scrolled area.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .heightIn(min = viewport)
            .padding(vertical = CarLinkTokens.dimens.gutter),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

// Top bar of the setup screen: brand mark, optional title, step meter and close button.
@Composable
private fun SetupTopBar(
    step: SetupStep,
    pairOnly: Boolean,
    actions: SetupActions,
    margin: Dp,
) {
    // On widths above compact, the step meter also shows its "step of total" text.
    val dimens = CarLinkTokens.dimens
    val wide = CarLinkTokens.layout.width != WidthClass.COMPACT
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = dimens.topBar + (if (isCar()) 8.dp else 0.dp))
                .padding(horizontal = margin),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CarLinkMark(modifier = Modifier.size(if (isCar()) 34.dp else 24.dp))
        Spacer(Modifier.width(if (isCar()) 16.dp else 12.dp))
        // The title is only shown when there is enough horizontal room.
        if (CarLinkTokens.layout.widthDp >= (if (isCar()) 560.dp else 360.dp)) {
            val title = if (pairOnly) {
                stringResource(R.string.carlink_home_pair_action)
            } else {
                stringResource(R.string.carlink_setup_title)
            }
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )
        }
        // The weighted spacer pushes the meter and close button to the end; the fixed one keeps a
        // minimum gap from the title.
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.width(dimens.targetGap))
        // Pair-only mode hides the meter, because only the pair step is shown there.
        if (!pairOnly) {
            StepMeter(step = step, showLabel = wide)
            Spacer(Modifier.width(dimens.gutter))
        }
        // Closing goes through exit, so vm.finishSetup runs before onExit.
        RoundGlassIconButton(
            R.drawable.carlink_ic_close,
            stringResource(R.string.carlink_setup_close),
            onClick = actions::exit,
        )
    }
}

// Step meter: a row of dots, one per setup step, optionally preceded by a text label
// showing the current step of the total.

@Composable
private fun StepMeter(
    step: SetupStep,
    showLabel: Boolean,
) {
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    // total counts every SetupStep entry, and the label is 1-based. Example: the third entry
    // (ordinal 2) of six steps reads as 3 of 6.
    val total = SetupStep.entries.size
    val label = stringResource(R.string.carlink_setup_step_of, step.ordinal + 1, total)
    // The row as a whole carries one screen-reader description instead of one per dot.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier =
            Modifier.semantics(mergeDescendants = true) {
                // The merged node carries only the label, so screen readers announce one
                // description instead of a node per dot.
                contentDescription = label
            },
    ) {
        if (showLabel) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = colors.onSurfaceTertiary,
                maxLines = 1,
            )
            Spacer(Modifier.width(if (isCar()) 16.dp else 12.dp))
        }
        SetupStep.entries.forEachIndexed { index, s ->
            if (index > 0) {
                Spacer(Modifier.width(if (isCar()) 8.dp else 5.dp))
            }
            // Done steps, the current step and upcoming steps each get their own tint.
            val color =
                when {
                    // Steps are compared by ordinal, so which dots count as done depends on the
                    // enum's declaration order.
                    s.ordinal < step.ordinal -> colors.success
                    s == step -> scheme.primary
                    else -> scheme.outline.copy(alpha = 0.45f)
                }
            // Dots are widest on a car display, 24dp when the label is shown, and 16dp in the
            // narrowest layout.
            val dotWidth = if (isCar()) 36.dp else if (showLabel) 24.dp else 16.dp
            val dotHeight = if (isCar()) 6.dp else 5.dp
            Box(
                modifier =
                    Modifier
                        .size(dotWidth, dotHeight)
                        .clip(CircleShape)
                        .background(color),
            )
        }
    }
}

@Composable
private fun SetupBottomBar(
    ui: SetupUi,
    actions: SetupActions,
    margin: Dp,
) {
    val dimens = CarLinkTokens.dimens
    // The bottom bar uses the same filtered link as the copy and panel, so "connected" here means
    // this setup's link.
    val session = sessionOf(ui)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = margin, top = dimens.targetGap, end = margin, bottom = dimens.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back is offered on the middle steps only, and never in pair-only mode.
        if (ui.step != SetupStep.WELCOME && ui.step != SetupStep.DONE && !ui.pairOnly) {
            GlassButton(
                stringResource(R.string.carlink_setup_back),
                actions::back,
                icon = R.drawable.carlink_ic_arrow_back,
            )
        }
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.width(dimens.targetGap))
        // Each step maps to exactly one forward or exit button.
        when (ui.step) {
            SetupStep.WELCOME ->
                IonButton(
                    stringResource(R.string.carlink_setup_welcome_start),
                    actions::next,
                    icon = R.drawable.carlink_ic_arrow_forward,
                )

            SetupStep.PERMISSIONS ->
                // With permissions still missing, continuing is the secondary action.
                if (ui.missingNeeded > 0) {
                    GlassButton(
                        stringResource(R.string.carlink_setup_continue),
                        actions::next,
                        icon = R.drawable.carlink_ic_arrow_forward,
                    )
                } else {
                    IonButton(
                        stringResource(R.string.carlink_setup_continue),
                        actions::next,
                        icon = R.drawable.carlink_ic_arrow_forward,
                    )
                }

            SetupStep.CAR, SetupStep.SIZE ->
                IonButton(
                    stringResource(R.string.carlink_setup_continue),
                    actions::next,
                    icon = R.drawable.carlink_ic_arrow_forward,
                )

            // In pair-only mode both buttons leave the screen: Done once connected, Cancel before
            // that. In the full flow Continue (connected) and Skip (not connected) both advance to
            // the next step.
            SetupStep.PAIR ->
                if (ui.pairOnly) {
                    if (session?.stage == LinkStage.CONNECTED) {
                        IonButton(
                            stringResource(R.string.carlink_setup_step_done),
                            actions::exit,
                            icon = R.drawable.carlink_ic_home,
                        )
                    } else {
                        GlassButton(
                            stringResource(R.string.carlink_home_cancel),
                            actions::exit,
                            icon = R.drawable.carlink_ic_close,
                        )
                    }
                } else if (session?.stage == LinkStage.CONNECTED) {
                    IonButton(
                        stringResource(R.string.carlink_setup_continue),
                        actions::next,
                        icon = R.drawable.carlink_ic_arrow_forward,
                    )
                } else {
                    GlassButton(
                        stringResource(R.string.carlink_setup_pair_skip),
                        actions::next,
                        icon = R.drawable.carlink_ic_arrow_forward,
                    )
                }

            SetupStep.DONE ->
                IonButton(
                    stringResource(R.string.carlink_setup_done_action),
                    actions::exit,
                    icon = R.drawable.carlink_ic_home,
                )
        }
    }
}

// Draws the copy block of the setup step: eyebrow, title, optional body, and the
// extra content that belongs to the current step, if it has any.
@Composable
private fun StepCopy(
    ui: SetupUi,
    actions: SetupActions,
) {
    val scheme = MaterialTheme.colorScheme
    val dimens = CarLinkTokens.dimens
    // Copy is built from the step and, on PAIR, from the filtered link session.
    val copy = copyOf(ui)

    TellTale(copy.eyebrow, copy.color)
    Spacer(Modifier.height(if (isCar()) 28.dp else 18.dp))
    // Titles longer than 20 characters use the smaller display style. Example: a 21-character
    // title gets displaySmall, while a 20-character one keeps displayMedium.
    val longTitle = copy.title.length > 20
    Text(
        text = copy.title,
        style =
            (if (longTitle) MaterialTheme.typography.displaySmall else MaterialTheme.typography.displayMedium)
                .copy(lineBreak = LineBreak.Heading),
        color = scheme.onSurface,
        modifier =
            Modifier.semantics {
                heading()
                // A polite live region makes screen readers announce the title as it changes
                // between steps and pairing states.
                liveRegion = LiveRegionMode.Polite
            },
    )
    if (copy.body != null) {
        Spacer(Modifier.height(if (isCar()) 16.dp else 10.dp))
        Text(
            text = copy.body,
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge.copy(lineBreak = LineBreak.Paragraph),
            modifier = Modifier.widthIn(max = if (isCar()) 760.dp else 520.dp),
        )
    }

    // Only the permissions, car and pair steps add an extra block under the copy; welcome, size
    // and done have none.
    val extra: (@Composable () -> Unit)? =
        when (ui.step) {
            SetupStep.PERMISSIONS -> { { PermissionSummary(ui, actions) } }
            SetupStep.CAR -> {
                {
                    Column {
                        CarBrandNote(ui.carBrand, ui.detectedBrand, true)
                    }
                }
            }
            SetupStep.PAIR -> {
                {
                    val session = sessionOf(ui)
                    // A problem is taken only from a FAILED session, and knownProblem drops
                    // ENGINE.
                    val problem = session?.takeIf { it.stage == LinkStage.FAILED }?.let { knownProblem(it) }
                    // oneTapFix gives a label and icon pair for the problem, or null when there is
                    // no one-tap fix.
                    PairActions(session, problem, oneTapFix(problem), actions, ui)
                }
            }
            else -> null
        }
    if (extra != null) {
        Spacer(Modifier.height(dimens.gutter * 1.5f))
        extra()
    }
}

@Composable
private fun copyOf(ui: SetupUi): Copy {
    val colors = MaterialTheme.colorScheme
    val ext = CarLinkTokens.colors
    return when (ui.step) {
        SetupStep.WELCOME -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_welcome_eyebrow),
            color = colors.primary,
            title = stringResource(R.string.carlink_setup_welcome_title).plain(),
            body = stringResource(R.string.carlink_setup_welcome_body),
        )

        SetupStep.PERMISSIONS -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_permissions_eyebrow),
            color = colors.primary,
            title = stringResource(R.string.carlink_setup_permissions_title).plain(),
            body = stringResource(R.string.carlink_setup_permissions_body),
        )

        SetupStep.CAR -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_car_eyebrow),
            color = colors.primary,
            title = stringResource(R.string.carlink_setup_car_title).plain(),
            body = stringResource(R.string.carlink_setup_car_body),
        )

        SetupStep.SIZE -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_size_eyebrow),
            color = colors.primary,
            title = stringResource(R.string.carlink_setup_size_title).plain(),
            body = stringResource(R.string.carlink_setup_size_body),
        )

        SetupStep.PAIR -> pairCopy(ui)

        SetupStep.DONE -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_done_eyebrow),
            color = ext.success,
            title = stringResource(R.string.carlink_setup_done_title).plain(),
            body = ui.phone
                ?.let { stringResource(R.string.carlink_setup_done_body_phone, isolate(it.name)) }
                ?: stringResource(R.string.carlink_setup_done_body_none),
        )
    }
}

/**
 * Copy for the pairing step, built from the current link session as well as
 * the setup state. A failed session is shown first; the pairing prompts only
 * apply when the session has not failed.
 */
@Composable
private fun pairCopy(ui: SetupUi): Copy {
    val colors = MaterialTheme.colorScheme
    val ext = CarLinkTokens.colors
    val fallbackEyebrow = stringResource(R.string.carlink_setup_pair_eyebrow)
    val session = sessionOf(ui)
    val phone = ui.phone
    // The name shown prefers the found phone's non-blank name, then the session's phone name, then
    // a generic "other phone" string; isolate is applied to whichever is used.
    val name = isolate(phone?.name?.takeIf { it.isNotBlank() }
        ?: session?.phoneName
        ?: stringResource(R.string.carlink_notice_phone_other)
        )
    // The session's engine wins over the one implied by the found phone's kind.
    val engine = session?.engine ?: phone?.kind?.engine

    // Branch order is the priority: connected, failed with a known problem, other failure, cable
    // mode, Bluetooth off with no phone, unknown kind, iPhone, other phone, pairing in progress,
    // then waiting. Example: a found iPhone with a failed session shows failure copy, not the
    // accept prompt.
    return when {
        session?.stage == LinkStage.CONNECTED -> Copy(
            eyebrow = stringResource(R.string.carlink_home_eyebrow_connected),
            color = ext.success,
            title = stringResource(R.string.carlink_setup_pair_connected_title, name).plain(),
            body = stringResource(
                R.string.carlink_setup_pair_connected_body,
                engine?.let { engineName(it) }.orEmpty(),
            ),
        )

        // A known problem takes its title and body from failureCopy. The two external problems are
        // tinted as warnings rather than errors.
        session?.stage == LinkStage.FAILED && knownProblem(session) != null -> {
            val (title, body) = failureCopy(session)
            val external =
                session.problem == LinkProblem.EXTERNAL_BLUETOOTH ||
                    session.problem == LinkProblem.EXTERNAL_MODULE
            Copy(
                eyebrow = stringResource(R.string.carlink_home_eyebrow_problem),
                color = if (external) ext.warning else colors.error,
                title = title.plain(),
                body = body,
            )
        }

        // Reached for a failure with no problem or with ENGINE; it uses the generic failed copy.
        session?.stage == LinkStage.FAILED -> Copy(
            eyebrow = stringResource(R.string.carlink_home_eyebrow_problem),
            color = colors.error,
            title = stringResource(R.string.carlink_setup_pair_failed_title).plain(),
            body = stringResource(R.string.carlink_setup_pair_failed_body),
        )

        ui.cable -> Copy(
            eyebrow = fallbackEyebrow,
            color = colors.primary,
            title = stringResource(R.string.carlink_setup_pair_cable_title).plain(),
            body = stringResource(R.string.carlink_setup_pair_cable_body),
        )

        ui.pairing is PairingSession.State.BluetoothOff && phone == null -> Copy(
            eyebrow = fallbackEyebrow,
            color = ext.warning,
            title = stringResource(R.string.carlink_setup_pair_bt_off_title).plain(),
            body = stringResource(R.string.carlink_setup_pair_bt_off_body),
        )

        phone != null && phone.kind == PhoneKind.UNKNOWN -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_pair_found),
            color = ext.success,
            title = stringResource(R.string.carlink_setup_pair_kind_title, name).plain(),
            body = stringResource(R.string.carlink_setup_pair_kind_body),
        )

        phone != null && phone.kind == PhoneKind.IPHONE -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_pair_found_iphone),
            color = ext.success,
            title = stringResource(R.string.carlink_setup_pair_accept_iphone).plain(),
            body = stringResource(R.string.carlink_setup_pair_accept_iphone_body, name),
        )

        phone != null -> Copy(
            eyebrow = stringResource(R.string.carlink_setup_pair_found_android),
            color = ext.success,
            title = stringResource(R.string.carlink_setup_pair_accept_android).plain(),
            body = stringResource(R.string.carlink_setup_pair_accept_android_body, name),
        )

        // ui.pairing is smart-cast to Pairing here, so its phone name, when present, goes into the
        // title.
        ui.pairing is PairingSession.State.Pairing -> Copy(
            eyebrow = fallbackEyebrow,
            color = colors.primary,
            title =
                (
                    ui.pairing.phoneName
                        ?.let { stringResource(R.string.carlink_setup_pair_pairing_title, isolate(it)) }
                        ?: stringResource(R.string.carlink_setup_pair_pairing_title_unnamed)
                    ).plain(),
            body = stringResource(R.string.carlink_setup_pair_pairing_body),
        )

        else -> Copy(
            eyebrow = fallbackEyebrow,
            color = colors.primary,
            // The car's name is highlighted in the primary colour.
            title =
                ui.carName
                    ?.let { name ->
                        val text =
                            stringResource(R.string.carlink_setup_pair_waiting_title, name)
                        // indexOf finds the first place the name appears in the formatted string.
                        // Example: "Looking for Car X" with the name "Car X" styles characters 12
                        // to 17. If a translation changes the name so it is not found, start is -1
                        // and no style is added.
                        buildAnnotatedString {
                            val start = text.indexOf(name)
                            append(text)
                            if (start >= 0) {
                                addStyle(
                                    SpanStyle(color = colors.primary),
                                    start,
                                    start + name.length,
                                )
                            }
                        }
                    }
                    ?: stringResource(R.string.carlink_setup_pair_waiting_title_unnamed).plain(),
            body = stringResource(R.string.carlink_setup_pair_waiting_body),
        )
    }
}

/**
 * The session's problem, or null when it has none or the problem is
 * [LinkProblem.ENGINE].
 */
private fun knownProblem(session: LinkState): LinkProblem? =
    session.problem?.takeIf { it != LinkProblem.ENGINE }

/**
 * Wraps a plain string with no styles so every branch of Copy can hold an AnnotatedString title.
 */
private fun String.plain(): AnnotatedString = AnnotatedString(this)

@Composable
private fun PermissionSummary(ui: SetupUi, actions: SetupActions) {
    val colors = CarLinkTokens.colors
    // "All" is judged by missingNeeded, while the count in the text and the button below use
    // missing.
    val all = ui.missingNeeded == 0
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(
            if (all) R.drawable.carlink_ic_check_circle_filled else R.drawable.carlink_ic_lock,
            tint = if (all) colors.success else colors.warning,
            size = if (isCar()) 48.dp else 36.dp,
        )
        Spacer(Modifier.width(if (isCar()) 16.dp else 12.dp))
        Text(
            text = if (all) stringResource(R.string.carlink_setup_permissions_done)
                   else stringResource(R.string.carlink_setup_permissions_missing, ui.missing),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
    // The allow-all button appears while anything is missing. It is the secondary style when every
    // needed grant is in place and the primary style otherwise.
    if (ui.missing > 0) {
        Spacer(Modifier.height(CarLinkTokens.dimens.gutter))
        if (all) GlassButton(stringResource(R.string.carlink_setup_permissions_all), onClick = actions::allowAll, icon = R.drawable.carlink_ic_check)
        else IonButton(stringResource(R.string.carlink_setup_permissions_all), onClick = actions::allowAll, icon = R.drawable.carlink_ic_check)
    }
}

// Pairing action buttons of the setup flow: at most one primary action for the current
// state, then the "other phone" and cable/wireless switches while not yet connected.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PairActions(
    session: LinkState?, problem: LinkProblem?, fix: Pair<Int, Int>?,
    actions: SetupActions, ui: SetupUi,
) {
    // FlowRow wraps the buttons onto extra lines when they do not fit in one row.
    FlowRow {
        // At most one primary action, by priority: none when connected or for an external problem,
        // then the fix button, then retry after any failure. After that comes nothing in cable
        // mode, then turning Bluetooth on when it is off and no phone is found, and finally the
        // two kind buttons for a phone of unknown kind.
        when {
            session?.stage == LinkStage.CONNECTED -> Unit
            problem == LinkProblem.EXTERNAL_BLUETOOTH || problem == LinkProblem.EXTERNAL_MODULE -> Unit
            problem != null && fix != null ->
                IonButton(stringResource(fix.first), onClick = { actions.fix(problem) }, icon = fix.second)
            session?.stage == LinkStage.FAILED ->
                IonButton(stringResource(R.string.carlink_home_try_again), onClick = actions::retry, icon = R.drawable.carlink_ic_refresh)
            ui.cable -> Unit
            ui.pairing is PairingSession.State.BluetoothOff && ui.phone == null ->
                IonButton(stringResource(R.string.carlink_setup_pair_bt_on), onClick = actions::turnOnBluetooth, icon = R.drawable.carlink_ic_bluetooth)
            ui.phone?.kind == PhoneKind.UNKNOWN -> {
                IonButton(stringResource(R.string.carlink_home_kind_iphone), onClick = { actions.setKind(PhoneKind.IPHONE) }, icon = R.drawable.carlink_ic_phone_iphone)
                GlassButton(stringResource(R.string.carlink_home_kind_android), onClick = { actions.setKind(PhoneKind.ANDROID) }, icon = R.drawable.carlink_ic_phone_android)
            }
            else -> Unit
        }
        // The switches show only before connecting: "other phone" when a phone is found, and a
        // toggle to the transport not currently chosen.
        val connected = (session?.stage ?: null) == LinkStage.CONNECTED
        if (!connected) {
            if (ui.phone != null) GlassButton(stringResource(R.string.carlink_setup_pair_other), onClick = actions::otherPhone, icon = R.drawable.carlink_ic_close)
            if (ui.cable) {
                GlassButton(stringResource(R.string.carlink_setup_pair_wireless), onClick = { actions.useCable(false) }, icon = R.drawable.carlink_ic_bluetooth)
            } else {
                GlassButton(stringResource(R.string.carlink_setup_pair_cable), onClick = { actions.useCable(true) }, icon = R.drawable.carlink_ic_usb)
            }
        }
    }
}

@Composable
private fun planCardContent(rows: List<Triple<Int, Int, Int>>, scope: ColumnScope) {
    // Rows are separated by dividers and numbered from 1 in list order.
    rows.forEachIndexed { i, (titleId, subId, iconRes) ->
        if (i > 0) GroupDivider()
        SettingsRow(
            title = stringResource(titleId),
            description = stringResource(subId),
            icon = iconRes,
        ) {
            StepNumber(n = i + 1)
        }
    }
}

@Composable
private fun StepNumber(n: Int) {
    val scheme = MaterialTheme.colorScheme
    // The badge is 48dp on a car display and 34dp otherwise, behind a 14% primary tint.
    val size = if (isCar()) 48.dp else 34.dp
    Box(
        modifier =
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(scheme.primary.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(n.toString(), style = MaterialTheme.typography.titleMedium, color = scheme.primary)
    }
}

// ── Permissions list ──────────────────────────────────────────────────────

@Composable
private fun PermissionList(ui: SetupUi, actions: SetupActions) {
    val colors = CarLinkTokens.colors
    val scheme = MaterialTheme.colorScheme
    GlassGroup {
        // Rows follow readPermissions' order, and a divider goes between each pair of rows.
        ui.permissions.forEachIndexed { i, p ->
            if (i > 0) GroupDivider()
            SettingsRow(
                title = stringResource(p.item.title),
                description = stringResource(p.item.purpose),
                icon = p.item.icon,
                onClick = if (p.granted) null else ({ actions.allow(p.item) }),   // clickable only while not granted
                role = Role.Button,
                tags = when {
                    // Granted rows and rows whose need is neither recommended nor optional get no
                    // tag.
                    p.granted -> null
                    p.item.need == Need.RECOMMENDED ->
                        ({ Tag(stringResource(R.string.carlink_setup_permission_recommended), scheme.primary) })
                    p.item.need == Need.OPTIONAL ->
                        ({ Tag(stringResource(R.string.carlink_setup_permission_optional), scheme.onSurfaceVariant) })
                    else -> null
                },
            ) {
                PermissionStatus(p, scheme, colors)
            }
        }
    }
}

// ── UI primitives ──────────────────────────────────────────────────────────────

@Composable
private fun LitStatus(text: String, color: Color) {
    // A dot with a translucent halo behind a solid centre.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val size = if (isCar()) 10.dp else 8.dp
        Box(
            modifier = Modifier
                .size(size)
                .drawBehind {
                    // The halo's radius is the box's full minDimension, twice the solid dot's
                    // default radius of half of it. Example: an 8dp box draws a 4dp dot and an 8dp
                    // halo. drawBehind does not clip, so the halo spreads past the box.
                    drawCircle(color.copy(alpha = 0.28f), radius = this.size.minDimension)
                    drawCircle(color)
                },
        )
        Spacer(Modifier.width(if (isCar()) 14.dp else 10.dp))
        // The label uses the high-contrast onSurface colour.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun CableCard() {
    val scheme = MaterialTheme.colorScheme
    // Shown in cable mode until a USB session exists, as PairPanel decides.
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(if (isCar()) 36.dp else 24.dp),
    ) {
        // Icon and text are vertically centred in the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(R.drawable.carlink_ic_usb, tint = scheme.primary, size = if (isCar()) 88.dp else 64.dp)
            Spacer(Modifier.width(if (isCar()) 28.dp else 18.dp))
            Text(
                stringResource(R.string.carlink_setup_pair_cable_waiting),
                color = scheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

@Composable
private fun FoundCard(ui: SetupUi, session: LinkState?) {
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    val phone = ui.phone
    // Without a detected phone, the kind follows the session's engine.
    val kind = phone?.kind
        ?: when (session?.engine) {
            Engine.CARPLAY -> PhoneKind.IPHONE
            Engine.ANDROID_AUTO -> PhoneKind.ANDROID
            null -> PhoneKind.UNKNOWN
        }
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(if (isCar()) 32.dp else 20.dp),
    ) {
        FoundCardContent(phone, session, kind, colors, scheme)
    }
}

// Content of the found-phone card: the phone row and, while linking, the step progress and notice.
@Composable
private fun BoxScope.FoundCardContent(
    phone: PairedPhone?,
    session: LinkState?,
    kind: PhoneKind,
    colors: CarLinkExtColors,
    scheme: ColorScheme,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The phone row appears only when there is a name to show, from the found phone or from
        // the session.
        if (phone != null || session?.phoneName != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(
                    phoneIcon(kind),
                    tint = if (kind != PhoneKind.UNKNOWN) colors.success else null,
                    size = if (isCar()) 64.dp else 44.dp,
                )
                Spacer(Modifier.width(if (isCar()) 20.dp else 14.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        isolate(
                            phone?.name?.takeIf { it.isNotBlank() }
                                ?: session?.phoneName.orEmpty()
                        ),
                        style = MaterialTheme.typography.titleLarge,
                        color = scheme.onSurface,
                    )
                    if (kind != PhoneKind.UNKNOWN) {
                        Text(
                            text = stringResource(
                                when (kind) {
                                    PhoneKind.IPHONE -> R.string.carlink_setup_pair_found_iphone
                                    else -> R.string.carlink_setup_pair_found_android
                                },
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.success,
                        )
                    }
                }
            }
        }
        if (session != null) {
            Spacer(Modifier.height(if (isCar()) 24.dp else 16.dp))
            val failed = session.stage == LinkStage.FAILED
            // CONNECTED gives 4, one past the last of the four step names, which marks them all as
            // done. Otherwise active is step − 1 clamped to 0..3. Example: step 3 gives 2
            // (linking), step 0 gives 0, and step 9 gives 3.
            val active = when (session.stage) {
                LinkStage.CONNECTED -> 4
                else -> (session.step - 1).coerceIn(0, 3)
            }
            ProgressLine(
                names = stepNames(),
                active = active,
                failed = failed,
                holding = session.notice?.kind == LinkNoticeKind.NOT_ANSWERING,
            )
            // The notice line is added only when noticeText returns text for this session.
            noticeText(session)?.let {
                Spacer(Modifier.height(if (isCar()) 18.dp else 12.dp))
                NoticeLine(it, noticeIcon(session))
            }
        }
    }
}

@Composable
private fun stepNames(): List<String> = listOf(
    stringResource(R.string.carlink_home_step_reaching),
    stringResource(R.string.carlink_home_step_answered),
    stringResource(R.string.carlink_home_step_linking),
    stringResource(R.string.carlink_home_step_picture),
)

@Suppress("LongMethod")
@Composable
private fun KnownPhones(phones: List<PairedPhone>, actions: SetupActions) {
    val dim = CarLinkTokens.dimens
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Eyebrow(stringResource(R.string.carlink_setup_pair_known), Modifier.padding(horizontal = 8.dp))
        Spacer(Modifier.height(dim.targetGap))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(dim.targetGap),
            verticalArrangement = Arrangement.spacedBy(dim.targetGap),
        ) {
            // One button per known phone; tapping it connects that phone through
            // actions.connectKnown.
            for (phone in phones) {
                GlassButton(
                    text = stringResource(R.string.carlink_setup_pair_connect_known, isolate(phone.name)),
                    onClick = { actions.connectKnown(phone) },
                    icon = phoneIcon(phone.kind),
                )
            }
        }
    }
}

@Suppress("LongMethod")
@Composable
private fun DoneSummary(ui: SetupUi) {
    val c = CarLinkTokens.colors
    GlassGroup {
        SettingsRow(
            title = stringResource(R.string.carlink_setup_done_phone),
            icon = ui.phone?.let { phoneIcon(it.kind) } ?: R.drawable.carlink_ic_smartphone,
            value =
                ui.phone?.let {
                    // When the phone's kind has an engine, the value names both the phone and the
                    // engine; otherwise it is just the phone's name. With no phone, the "none"
                    // text is used.
                    val engine = it.kind.engine?.let { engine -> stringResource(R.string.carlink_setup_done_phone_value, isolate(it.name), engineName(engine)) }
                    engine ?: isolate(it.name)
                } ?: stringResource(R.string.carlink_setup_done_phone_none),
        )
        GroupDivider()
        // Shows the chosen car brand, falling back to the detected one.
        SettingsRow(
            title = stringResource(R.string.carlink_setup_done_car),
            icon = R.drawable.carlink_ic_directions_car,
            value = carBrandLabel(ui.carBrand ?: ui.detectedBrand),
        )
        GroupDivider()
        // The access row counts all missing grants and shows a check icon only when none are
        // missing.
        SettingsRow(
            title = stringResource(R.string.carlink_setup_done_access),
            icon = R.drawable.carlink_ic_lock,
            value =
                if (ui.missing == 0) {
                    stringResource(R.string.carlink_setup_done_access_all)
                } else {
                    stringResource(R.string.carlink_setup_done_access_missing, ui.missing)
                },
            trailing = {
                if (ui.missing == 0) {
                    Icon(
                        painterResource(R.drawable.carlink_ic_check_circle_filled),
                        null,
                        Modifier.size(CarLinkTokens.dimens.iconTertiary + 6.dp),
                        c.success,
                    )
                }
            },
        )
    }
}

@Composable
private fun BoxScope.SetupLayout(
    ui: SetupUi,
    actions: SetupActions,
    margin: Dp,
    dimens: CarLinkDimens,
) {
    // Insets padding keeps the bars and content clear of system bars and cutouts.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SetupTopBar(step = ui.step, pairOnly = ui.pairOnly, actions = actions, margin = margin)

        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // Side-by-side layout only when wider than tall and at least 720dp wide
            val landscape = maxWidth > maxHeight && maxWidth >= 720.dp
            // The full available height becomes each pane's minimum height, which lets short
            // content centre vertically.
            val viewport = maxHeight
            val reduceMotion = LocalReduceMotion.current
            val stepTransition: AnimatedContentTransitionScope<SetupStep>.() -> ContentTransform =
                remember(reduceMotion) {
                    {
                        // With reduced motion both fades last 0 ms. Otherwise the fade-out takes
                        // half of CarMotion.MEDIUM while the new step fades in over the full
                        // duration. The lambda is remembered per reduceMotion value.
                        val dur = if (reduceMotion) 0 else CarMotion.MEDIUM
                        fadeIn(tween(dur)) togetherWith fadeOut(tween(dur / 2))
                    }
                }
            // The content lambda receives the step it is drawing, which is the outgoing step while
            // a transition runs. That is why SetupStepContent copies ui with that step rather than
            // reading ui.step.
            AnimatedContent(
                targetState = ui.step,
                label = "setup-step",
                transitionSpec = stepTransition,
            ) { step ->
                SetupStepContent(ui, landscape, margin, viewport, dimens, actions, step)
            }
        }

        SetupBottomBar(ui = ui, actions = actions, margin = margin)
    }
}

@Composable
private fun StepPanel(ui: SetupUi, actions: SetupActions) {
    // Every step has exactly one panel; the car picker gets false for its last argument, where
    // StepCopy's note gets true.
    when (ui.step) {
        SetupStep.WELCOME -> PlanCard()
        SetupStep.PERMISSIONS -> PermissionList(ui, actions)
        SetupStep.CAR -> Column { CarBrandPicker(ui.carBrand, ui.detectedBrand, actions::setCarBrand, false) }
        SetupStep.SIZE -> SizePicker(ui.interfaceSize, actions::setInterfaceSize)
        SetupStep.PAIR -> PairPanel(ui, actions)
        SetupStep.DONE -> DoneSummary(ui)
    }
}

@Composable
private fun SizePicker(selected: InterfaceSize, onSelect: (InterfaceSize) -> Unit) {
    // Each size pairs with the scale used for its preview and the detail text on its card.
    val options = listOf(
        Triple(InterfaceSize.SMALL, 1.00f, R.string.carlink_settings_size_small_detail),
        Triple(InterfaceSize.MEDIUM, 1.25f, R.string.carlink_settings_size_medium_detail),
        Triple(InterfaceSize.LARGE, 1.55f, R.string.carlink_settings_size_large_detail),
        Triple(InterfaceSize.EXTRA_LARGE, 1.85f, R.string.carlink_settings_size_extra_large_detail),
    )
    // Each option becomes a card with its label, detail caption and a preview drawn at that
    // option's scale.
    val presets = options.map { (size, scale, detail) ->
        Preset(
            value = size,
            title = interfaceSizeLabel(size),
            caption = stringResource(detail),
        ) { ScalePreview(scale = scale) }
    }
    // PresetGrid marks the preset matching selected and reports taps through onSelect.
    PresetGrid(presets, selected, onSelect)
}

@Composable
private fun PlanCard() {
    // Three fixed rows of title, detail and icon resources, covering access, car and pairing.
    val bullets = listOf(
        Triple(R.string.carlink_setup_plan_access, R.string.carlink_setup_plan_access_detail, R.drawable.carlink_ic_lock),
        Triple(R.string.carlink_setup_plan_car, R.string.carlink_setup_plan_car_detail, R.drawable.carlink_ic_directions_car),
        Triple(R.string.carlink_setup_plan_pair, R.string.carlink_setup_plan_pair_detail, R.drawable.carlink_ic_bluetooth),
    )
    GlassGroup {
        bullets.forEach { (title, detail, icon) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painterResource(icon), contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(17.dp),
                    )
                }
                Column(
                    Modifier
                        .padding(start = 12.dp)
                        .weight(1f),
                ) {
                    Text(
                        text = stringResource(title),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        text = stringResource(detail),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Status of one permission row: a granted badge, or an "Allow" label.
 */
@Composable
private fun PermissionStatus(
    permission: SetupPermission,
    scheme: ColorScheme,
    colors: CarLinkExtColors,
) {
    // Granted rows show a check and the allowed label in the success colour; others show the allow
    // label in primary.
    if (permission.granted) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = painterResource(R.drawable.carlink_ic_check_circle_filled),
                contentDescription = null,
                modifier = Modifier.size(CarLinkTokens.dimens.iconTertiary + 6.dp),
                tint = colors.success,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(R.string.carlink_setup_permission_allowed),
                style = MaterialTheme.typography.labelLarge,
                color = colors.success,
                maxLines = 1,
            )
        }
    } else {
        Text(
            stringResource(R.string.carlink_setup_permission_allow),
            style = MaterialTheme.typography.labelLarge,
            color = scheme.primary,
            maxLines = 1,
        )
    }
}

/**
 * Pairing panel: the name or cable card, notices, the found phone and the
 * known phones.
 */
@Composable
private fun PairPanel(
    ui: SetupUi,
    actions: SetupActions,
) {
    val dimens = CarLinkTokens.dimens
    val session = sessionOf(ui)
    Column(
        verticalArrangement = Arrangement.spacedBy(dimens.gutter),
        horizontalAlignment = Alignment.Start,
    ) {
        // In wireless mode the name card is shown in every state. In cable mode the cable card is
        // shown only until a USB session exists.
        if (!ui.cable) {
            NameCard(ui, ui.pairing is PairingSession.State.BluetoothOff, ui.phone != null, actions, dimens)
        } else if (session == null) {
            CableCard()
        }
        // The cable prompts notice stays until this setup's link is connected.
        if (ui.cable && session?.stage != LinkStage.CONNECTED) {
            NoticeLine(
                stringResource(R.string.carlink_setup_pair_cable_prompts),
                R.drawable.carlink_ic_info,
            )
        }
        // A failed session already reports the external-Bluetooth problem itself.
        val externalFailure =
            session?.stage == LinkStage.FAILED && session.problem == LinkProblem.EXTERNAL_BLUETOOTH
        // The external-Bluetooth notice applies only in wireless mode, and only before connecting.
        // It is left out when the failure already reports that same problem.
        if (ui.wirelessUnavailable &&
            !ui.cable &&
            !externalFailure &&
            session?.stage != LinkStage.CONNECTED
        ) {
            NoticeLine(
                stringResource(R.string.carlink_setup_pair_external_bt),
                R.drawable.carlink_ic_usb,
            )
        }
        // The found card appears as soon as either a phone is found or a matching session exists.
        if (ui.phone != null || session != null) {
            FoundCard(ui, session)
        }
        // Known phones are offered only in wireless mode and only before any phone is found.
        if (!ui.cable && ui.phone == null && ui.knownPhones.isNotEmpty()) {
            KnownPhones(ui.knownPhones, actions)
        }
    }
}

// Name card: the car's Bluetooth icon, name and visibility status.
@Composable
private fun NameCard(
    ui: SetupUi,
    off: Boolean,
    compact: Boolean,
    actions: SetupActions,
    dim: CarLinkDimens,
) {
    // The name's tone reads from lc, while the glyph and status colours come from
    // CarLinkTokens.colors.
    val lc = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    // PairPanel passes whether a phone is found as compact, so the card shrinks its spacing and
    // name style once a phone appears.
    GlassCard {
        Column {
            // Glyph + eyebrow — the quiet sub-headline above the name.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(
                        if (off) R.drawable.carlink_ic_bluetooth_disabled
                        else R.drawable.carlink_ic_bluetooth_searching,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(dim.iconTertiary + 4.dp),
                    tint = colors.onSurfaceTertiary,
                )
                Spacer(Modifier.width(10.dp))
                Eyebrow(stringResource(R.string.carlink_setup_pair_name_label))
            }
            // The gap under the eyebrow is 6dp when compact, 18dp on a car display, and 12dp
            // otherwise.
            Spacer(
                Modifier.height(
                    if (compact) 6.dp
                    else if (isCar()) 18.dp
                    else 12.dp,
                ),
            )
            // The car name is isolated; when it is missing, the unknown placeholder is used
            // instead.
            Text(
                text = ui.carName?.let(::isolate) ?: stringResource(R.string.carlink_setup_pair_name_unknown),
                // When the name is missing it's a placeholder, not an answer — run it in the variant
                // tone so the phone never looks like it claims to know something it doesn't.
                color = if (ui.carName != null) lc.onSurface else lc.onSurfaceVariant,
                style = when {
                    // Unknown placeholder must not render taller than a found name.
                    ui.carName == null -> MaterialTheme.typography.headlineSmall
                    // Compact: anchor small enough that a long name still fits.
                    compact -> MaterialTheme.typography.headlineMedium
                    // Roomy phone name uses the display type; a long name wraps with heading
                    // line breaks rather than being cut.
                    else -> MaterialTheme.typography.displayMedium.copy(
                        lineBreak = LineBreak.Heading,
                    )
                },
            )
            // State: colour is the consequence, short word the signal. Hidden when Bluetooth is off
            // or the layout is compact.
            if (!off && !compact) {
                // The status row is shown only while Bluetooth is on and no phone is found.
                Spacer(Modifier.height(if (isCar()) 24.dp else 16.dp))
                // Wrap, count-agnostic: the "Make visible" action may not fit on one line.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(dim.gutter),
                    verticalArrangement = Arrangement.spacedBy(dim.targetGap),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // The status follows ui.visible, which SetupScreen derives from the
                    // discoverable deadline.
                    LitStatus(
                        text = stringResource(
                            if (ui.visible) R.string.carlink_setup_pair_visible
                            else R.string.carlink_setup_pair_not_visible,
                        ),
                        color = if (ui.visible) colors.success else colors.warning,
                    )
                    // Only useful when we're NOT visible.
                    if (!ui.visible) {
                        // The bound reference is remembered per actions instance, so the button
                        // receives the same onClick across recompositions.
                        GlassButton(
                            text = stringResource(R.string.carlink_setup_pair_make_visible),
                            onClick = remember(actions) { actions::makeVisible }, // stable → quieter recompose
                            icon = R.drawable.carlink_ic_bluetooth_searching,
                        )
                    }
                }
            }
        }
    }
}


