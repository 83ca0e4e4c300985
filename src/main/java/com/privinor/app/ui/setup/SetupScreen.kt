package com.privinor.app.ui.setup

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.home.rememberProblemFix
import com.privinor.core.connection.PairingSession
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.PairedPhone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The fourth constructor argument is not saved, so a restored phone always comes back with false
 * there. The restore casts must keep the same order as save.
 */
private val phoneSaver = listSaver<PairedPhone, Any>(
    save = { listOf(it.address, it.name, it.kind) },
    restore = {
        PairedPhone(it[0] as String, it[1] as String, it[2] as PhoneKind, false)
    },
)

@Composable
fun SetupScreen(
    vm: CarLinkViewModel,
    start: SetupStep,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    var step by rememberSaveable { mutableStateOf(start) }
    var cable by rememberSaveable { mutableStateOf(false) }
    var found by rememberSaveable(stateSaver = phoneSaver) { mutableStateOf<PairedPhone?>(null) }
    var connectedFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Deadline (on the elapsedRealtime clock) until which this phone stays discoverable.
    var visibleUntil by rememberSaveable { mutableLongStateOf(0L) }
    var askedVisible by rememberSaveable { mutableStateOf(false) }
    // The car name last seen while waiting to pair, kept so it survives the live session going away.
    var lastCarName by rememberSaveable { mutableStateOf<String?>(null) }

    // Re-read the system permission state every time the setup screen is (re)shown, in particular
    // after the user comes back from a system settings page. The permission rows are derived from
    // this (see `permissions` below) rather than tracked as local flags, so a row is only ticked
    // once the OS has actually granted it.
    var reads by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        // Each resume bumps reads, which invalidates the remembered permission snapshot below.
        reads++
        onPauseOrDispose { }
    }
    val permissions = remember(reads) { readPermissions(context) }
    // The ordered permissions-chain contains the items the user explicitly asked for; the re-read
    // status still decides what remains incomplete. While a grant prompt is on screen the chain
    // never advances.
    var chain by remember { mutableStateOf<Set<SetupItem>?>(null) }
    var waiting by remember { mutableStateOf(false) }
    val vehicle by vm.vehicle.collectAsStateWithLifecycle()
    val unified by vm.unified.collectAsStateWithLifecycle()
    val wirelessUnavailable by vm.wirelessUnavailable.collectAsStateWithLifecycle()
    val home by vm.home.collectAsStateWithLifecycle()

    val pairing = remember { PairingSession(context) }
    val scope = rememberCoroutineScope()
    // Stop the pairing session when setup leaves the pair step or the composition.
    DisposableEffect(step == SetupStep.PAIR) {
        onDispose {
            if (step == SetupStep.PAIR) pairing.stop()
        }
    }
    val pairState by pairing.state.collectAsStateWithLifecycle()

    // Remember the last car name shown while waiting to pair.
    (pairState as? PairingSession.State.Waiting)?.carName?.let {
        // Writing only on change avoids updating saved state on every recomposition.
        if (it != lastCarName) lastCarName = it
    }
    val runtime =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            waiting = false
            reads++
        }
    val system =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            waiting = false
            reads++
        }

    // The result code of a make-discoverable request is the granted duration in seconds.
    val discover =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A cancelled request returns RESULT_CANCELED, which is 0, so the deadline stays as it
            // was. A grant of 120 seconds gives a deadline of elapsedRealtime plus 120000 ms.
            if (it.resultCode > 0) visibleUntil = SystemClock.elapsedRealtime() + it.resultCode * 1000L
        }

    fun makeVisible() {
        askedVisible = true
        discover.launch(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE))
    }

    // Refresh the clock every five seconds so the discoverable window lapses on screen.
    val now by produceState(SystemClock.elapsedRealtime(), visibleUntil) {
        while (true) {
            value = SystemClock.elapsedRealtime()
            delay(5_000)
        }
    }
    // Ask once to make the phone discoverable on entering pairing.
    LaunchedEffect(step, pairState is PairingSession.State.BluetoothOff) {
        if (step == SetupStep.PAIR && !cable && !askedVisible &&
            found == null && pairState is PairingSession.State.Waiting
        ) {
            makeVisible()
        }
    }
    // When the car pairs, record the phone and connect to it once per address.
    LaunchedEffect(pairState) {
        val paired = pairState as? PairingSession.State.Paired ?: return@LaunchedEffect
        // A kind already found for this same address is kept unless it is UNKNOWN. Otherwise the
        // kind reported by the pairing is used.
        val detectedKind = found?.kind?.takeIf { found?.address == paired.address && it != PhoneKind.UNKNOWN } ?: paired.kind
        found =
            PairedPhone(
                address = paired.address,
                name = paired.phoneName ?: found?.name.orEmpty(),
                kind = detectedKind,
                false,
            )
        // connectedFor is saved state, so recreating the activity while the state is still Paired
        // does not connect to the same address again.
        if (detectedKind != PhoneKind.UNKNOWN && connectedFor != paired.address) {
            connectedFor = paired.address
            // found was assigned just above, so it is non-null here.
            vm.connect(found!!)
        }
    }
    val fixProblem = rememberProblemFix(vm)

    val exit: () -> Unit =
        {
            vm.finishSetup()
            onExit()
        }

    val chooseCable: (Boolean) -> Unit = { cable = it }
    val actions =
        object : SetupActions {
            override fun back() {
                val previous = SetupStep.entries.getOrNull(step.ordinal - 1)
                // Going back from the step setup was opened at leaves setup instead of showing
                // earlier steps.
                if (step == start || previous == null) exit() else step = previous
            }

            override fun next() {
                val following = SetupStep.entries.getOrNull(step.ordinal + 1)
                if (following == null) exit() else step = following
            }

            override fun allowAll() {
                waiting = false
                // An empty set starts a new chain, and bumping reads makes the chain effect run
                // again.
                chain = emptySet()
                reads++
            }

            override fun allow(item: SetupItem) {
                when (item.grant) {
                    GrantKind.RUNTIME ->
                        runtime.launch(
                            permissions.filter { it.item == item }.flatMap { it.permissions }.toTypedArray(),
                        )
                    GrantKind.VPN -> scope.launch { vm.requestVpn() }
                    else -> system.launch(item.intent(context))
                }
            }

            override fun useCable(wired: Boolean) = chooseCable(wired)

            override fun showPhone() = makeVisible()

            override fun connect(phone: PairedPhone) {
                found = phone
                connectedFor = phone.address
                vm.connect(phone)
            }

            override fun fix(problem: LinkProblem) = fixProblem(problem)

            override fun finish() = exit()
        }

    BackHandler { actions.back() }
    // A null chain means no permission sequence is running. Each launcher result bumps reads,
    // which re-runs this effect to pick the next item.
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
                runtime.launch(next.flatMap { it.permissions }.toTypedArray())
            } else {
                // Only the runtime and system launcher callbacks clear waiting. The VPN request
                // has no such callback here, so setting waiting for it would stop the chain from
                // ever advancing.
                waiting = item.grant != GrantKind.VPN
                actions.allow(item)
            }
            return@LaunchedEffect
        }
        // The chain ends once the user leaves the permissions step or nothing is left to allow.
        chain = null
    }
    // -- render ---------------------------------------------------------------------------------
    // SystemClock.elapsedRealtime, not wall time, so the deadline is unaffected by clock changes.
    val pairingOpen = now < visibleUntil
    val link = home.link
    // Up to three paired phones, unresolved kinds dropped.
    val phones = home.phones.filter { it.kind != PhoneKind.UNKNOWN }.take(3)
    val ui =
        SetupUi(
            step = step,
            permissions = permissions,
            detectedBrand = vehicle.brand,
            detected = vehicle.detected,
            pairState = pairState,
            // The live car name while the car is pairing now, else the last one remembered.
            carName = (pairState as? PairingSession.State.Waiting)?.carName ?: lastCarName,
            pairingOpen = pairingOpen,
            link = link,
            found = found,
            phones = phones,
            cable = cable,
            wirelessUnavailable = wirelessUnavailable,
            sizeAware = start == SetupStep.PAIR,
            iface = unified.interfaceSize,
        )
    SetupContent(ui = ui, actions = actions)
}
