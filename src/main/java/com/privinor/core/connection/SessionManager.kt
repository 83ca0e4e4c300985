package com.privinor.core.connection

import com.privinor.core.core.Engine
import com.privinor.core.settings.WirelessPath
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** How a broken connection is described to the person it matters to. */
fun FailureReason.retryText(engine: Engine): String {
  // Only CARPLAY says "iPhone". Every other engine gets "phone".
  val phone = if (engine == Engine.CARPLAY) "iPhone" else "phone"
  // This when has no else, so adding a FailureReason will not compile until it has a text.
  return when (this) {
    FailureReason.PHONE_REFUSED_WIFI -> "the $phone refused the car's Wi-Fi"
    FailureReason.PHONE_NEVER_REACHED_CAR -> "the $phone did not connect over the car's Wi-Fi"
    FailureReason.PHONE_WIFI_OFF -> "the $phone's Wi-Fi is off"
    FailureReason.LINK_TOO_WEAK -> "the connection dropped"
    FailureReason.WIFI_SETUP_FAILED -> "the car's Wi-Fi link could not be set up"
    FailureReason.BLUETOOTH -> "the $phone did not answer over Bluetooth"
    FailureReason.EXTERNAL_BLUETOOTH -> "this stereo's Bluetooth cannot be used for wireless"
    FailureReason.EXTERNAL_MODULE -> "the stereo's Bluetooth module could not be reached"
    FailureReason.PHONE_DID_NOT_ANSWER -> "the $phone did not answer"
    FailureReason.USB -> "the USB link restarted"
    FailureReason.HEAD_UNIT_WIFI_OFF -> "Wi-Fi is off"
    FailureReason.HEAD_UNIT_LOCATION_OFF -> "Location is off"
    FailureReason.HEAD_UNIT_BLUETOOTH_OFF -> "Bluetooth is off"
    FailureReason.BLOCKED -> "a permission or switch is missing"
    FailureReason.AUTHENTICATION -> "authentication failed"
    FailureReason.HEAD_UNIT_SERVER_OFF -> "Android Auto's head unit server is not running"
    FailureReason.HEAD_UNIT_SERVER_STUCK -> "Android Auto's head unit server is stuck"
    FailureReason.ENGINE -> "the engine restarted"
  }
}

/** Label for the path in use: SELF_MODE, the wireless path's name, or USB when there is none. */
fun where(
  path: WirelessPath?,
  selfMode: Boolean,
): String = if (selfMode) "SELF_MODE" else path?.name ?: "USB"

/**
 * Session orchestrator. Decides which engine handles which phone, and when.
 *
 * Inputs (USB attach/detach, Bluetooth phone events, a Retry tap, the driver's
 * disconnect tap) end up in starting, switching or stopping a session.
 */
class SessionManager(
    private val adapters: Map<Engine, EngineAdapter>,
    private val environment: Environment,
    private val applySettings: (SessionPlan) -> Unit,
    private val worker: Executor,
    private val main: Handler = Handler(Looper.getMainLooper()),
    private val profiles: ConnectionProfiles = ConnectionProfiles(),
    private val clock: () -> Long = SystemClock::uptimeMillis,
) {

    /** Everything about a session the environment can change or forbid. */
    interface Environment {
        /** Whether a stalled wireless Android Auto picture on the car hotspot gets a delayed retry. */
        val needsHotspotPictureRecovery: Boolean get() = false

        /** Address of the phone the driver prefers, or null. */
        val preferredPhone: String? get() = null

        /** Why [request] cannot run right now (empty = can run). */
        fun preflight(request: SessionRequest, path: WirelessPath?): List<Problem>

        /** The wireless paths to try for [request], preferred first. */
        fun wirelessPaths(request: SessionRequest): List<WirelessPath>

        fun onEngaged(engine: Engine?)

        /** Send the user back to the Home screen. */
        fun returnHome()

        val autoConnectUsb: Boolean
        val autoConnectBluetooth: Boolean

        /** True while the driver explicitly disconnected; cleared by Retry or a new phone. */
        var autoConnectPaused: Boolean

        fun usbPhonePresent(engine: Engine): Boolean

        fun rememberPhone(phoneAddress: String, kind: PhoneKind?, name: String? = null)

        /** Remember the wireless path that worked for this phone. */
        fun rememberWorkingPath(engine: Engine, phoneAddress: String, path: WirelessPath)

        /** Connected phones of both platforms. */
        fun connectedPhones(): List<PhoneOption> = emptyList()

        /**
         * Page the iPhone over Bluetooth while CarPlay starts, and say whether a
         * warm-up was actually launched.
         */
        fun warmUp(request: SessionRequest, done: () -> Unit): Boolean = false

        /** Try to switch the car hotspot on; true if switching it on was attempted. */
        fun turnOnCarHotspot(done: (Boolean) -> Unit): Boolean = false

        fun log(message: String)

        /** Address and name of the phone behind the given engine's module, or null. */
        fun modulePhone(engine: Engine): Pair<String, String?>? = null

        /** Wireless is not available for this engine on this stereo. */
        fun wirelessUnavailable(engine: Engine): Boolean = false

        /**
         * Re-check the stereo after [engine] was found unavailable; [changed] is called
         * once the result may have changed.
         */
        fun recheckStereo(engine: Engine, changed: () -> Unit) {}

        /** The phone refused the joined Wi-Fi network on the same-Wi-Fi path. */
        fun wifiRefused(engine: Engine) {}

        /** A CarPlay picture was started but never arrived. */
        fun carPlayPictureNeverCame() {}

        /** A CarPlay picture arrived. */
        fun carPlayPictureCame() {}

        /** Serial of the USB phone behind [attach], or null. */
        fun usbSerial(attach: Intent?): String? = null

        /** How long a module phone may take to answer, or null for the usual deadlines. */
        fun modulePhoneWaitMillis(request: SessionRequest): Long? = null
    }

    /** An offered switch, waiting for the driver to accept or decline. */
    private val _pendingSwitch = MutableStateFlow<SessionRequest?>(null)
    val pendingSwitch: StateFlow<SessionRequest?> = _pendingSwitch.asStateFlow()

    /** Bluetooth phones already offered as a switch during this session. */
    private val offeredThisSession = mutableSetOf<String>()

    private var fallbackPhone: PhoneOption? = null

    /** A phone started by the delayed auto-pick while no phone was seen nearby. */
    private var speculativePhone: String? = null

    private var hotspotTriedFor: SessionRequest? = null
    /**
     * Starts one cooldown in the past, so the first Home auto-start is not blocked even when
     * uptime is still below the cooldown. At uptime 5 000: 5 000 − (−60 000) = 65 000, which is at
     * least 60 000.
     */
    private var lastSessionEndedAt = -HOME_AUTO_START_COOLDOWN_MILLIS

    private var nextAttemptId = 0
    private var sessionId = 0
    /**
     * Generation counter for callbacks. stop() and failSession() bump it, and every delayed or
     * asynchronous callback compares the value it captured with the current one. Work scheduled
     * for an earlier session therefore does nothing once that session has ended or been replaced.
     */
    private var token = 0

    private var wirelessReconnectAttempt = 0
    private var wirelessConnectedAt: Long? = null

    private var attempt: Attempt? = null
    private var everConnected = false
    private var wirelessReconnect: Runnable? = null

    /** Quick retries already spent on stalls in this session. */
    private var quickRetries = 0
    private var preferredWait: Runnable? = null

    private var running: Engine? = null
    private val afterStop = ArrayDeque<() -> Unit>()
    /**
     * Number of engine stops, and orphan checks from init, still in flight. While it is above
     * zero, engine starts wait in afterStop and run in order once it is back to zero.
     */
    private var stopping = 0

    private val _state = MutableStateFlow<SessionState>(SessionState.Idle)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    private val _pendingChoice = MutableStateFlow<List<PhoneOption>?>(null)

    /**
     * Phones the driver has to choose between; the view calls
     * [choosePhone]/[dismissChoice].
     */
    val pendingChoice: StateFlow<List<PhoneOption>?> = _pendingChoice.asStateFlow()

    /** Live phone-link health. */
    val health: StateFlow<List<PhoneHealth>> get() = profiles.health

    /** When and for which USB engine the driver (or a failure) last stopped a session. */
    private var driverStoppedAt = -REENUMERATION_WINDOW_MILLIS
    /**
     * Null when the last stop was not of a USB session or its phone was already unplugged; no
     * attach is ignored then.
     */
    private var driverStoppedUsbEngine: Engine? = null

    // One automatic start per cooldown window.
    private var lastHomeAutoStart = -HOME_AUTO_START_COOLDOWN_MILLIS

    /** Recovery steps already used per (path index, stage). */
    private val recoveries = mutableMapOf<Pair<Int, ProgressStage?>, Int>()

    private val watchdog = Runnable { onWatchdog() }
    private val usbGoneCheck = Runnable {
        val current = _state.value
        if (current !is SessionState.Active) return@Runnable
        if (current.request.transport != Transport.USB) return@Runnable
        if (!environment.usbPhonePresent(current.request.engine)) {
            note("USB phone for ${current.request.engine} unplugged; ending the session")
            // The unplug pauses automatic starts like a driver disconnect, so Bluetooth or Home
            // events do not start a session right away.
            environment.autoConnectPaused = true
            stop()
            environment.returnHome()
        }
    }

    init {
        // Sessions left over from an earlier run of this process: keep one that is
        // still projecting, stop the others. Starts wait until this is settled.
        val orphaned = adapters.values.filter { it.hasSession() }
        // Each orphan counts as a pending stop, so any start requested meanwhile waits in
        // afterStop until every orphan is kept or stopped.
        orphaned.forEach { adapter ->
            stopping++
            adapter.whenOrphanKnown { projecting ->
                main.post {
                    // A projecting orphan is left running but no longer counted, so it does not
                    // hold back later starts.
                    if (projecting) {
                        note("kept a running ${adapter.engine} session after a restart" +
                                " of this process")
                        stopping--
                        drainAfterStop()
                    } else if (!adapter.hasSession()) {
                        // Nothing left to stop.
                        stopping--
                        drainAfterStop()
                    } else {
                        note("stopping an orphaned ${adapter.engine} session")
                        adapter.stop {
                            stopping--
                            drainAfterStop()
                        }
                    }
                }
            }
        }
    }

    // -------- inputs

    /** A USB phone was just recognised. */
    fun onUsbPhone(kind: PhoneKind, phoneName: String?, attach: Intent?) {
        val engine = kind.engine ?: return
        if (!environment.autoConnectUsb) {
            note("USB $engine phone: automatic USB start is off")
            return
        }
        val current = _state.value
        // A USB session of this engine already runs: a re-attach is left to the engine,
        // a phone with another serial is offered to the driver.
        if (current is SessionState.Active &&
            current.request.engine == engine && current.request.transport == Transport.USB
        ) {
            // Only two known, different serials count as another phone. A missing serial on either
            // side is treated as the same phone re-attaching.
            val engaged = environment.usbSerial(current.request.usbAttach)
            val arriving = environment.usbSerial(attach)
            if (engaged != null && arriving != null && engaged != arriving) {
                note("USB $engine phone with another serial during the $engine session;" +
                        " asking the driver")
                _pendingSwitch.value = SessionRequest(engine, Transport.USB, null, phoneName, attach)
            } else {
                // The phone is back, so a pending check that would end the session as unplugged is
                // cancelled.
                main.removeCallbacks(usbGoneCheck)
                note("USB re-attach during the $engine session; left to the engine")
            }
            return
        }
        // Right after the driver stopped a USB session, a re-attach must not restart it.
        if (driverStoppedUsbEngine == engine &&
            SystemClock.uptimeMillis() - driverStoppedAt < REENUMERATION_WINDOW_MILLIS
        ) {
            note("USB $engine attach right after the driver stopped; not restarting")
            return
        }
        val request = SessionRequest(engine, Transport.USB, phoneAddress = null, usbAttach = attach,
            phoneName = phoneName)
        when (current) {
            is SessionState.Active -> {
                // A missing name on either side counts as a match. A nameless USB attach therefore
                // takes over a connecting wireless session of the same engine.
                val sameNamedPhone = phoneName == null ||
                    current.request.phoneName == null ||
                    phoneName.trim().equals(current.request.phoneName.trim(), ignoreCase = true)
                if (
                    current.request.engine == engine &&
                    current.request.transport == Transport.WIRELESS &&
                    current.phase !is SessionState.Phase.Connected &&
                    sameNamedPhone
                ) {
                    // The same phone came on USB while wireless was still connecting.
                    note("USB $engine phone while the wireless $engine attempt is still" +
                            " connecting; switching to USB")
                    // Any offered switch is dropped, because the USB start replaces the session.
                    _pendingSwitch.value = null
                    start(request)
                } else {
                    note("USB $engine phone while a ${current.request.engine} session" +
                            " runs; asking the driver")
                    _pendingSwitch.value = request
                }
            }
            else -> start(request)
        }
    }

    /** The driver accepts an offered switch. */
    fun acceptSwitch() {
        val requested = _pendingSwitch.value ?: return
        _pendingSwitch.value = null
        // Accepting is itself an explicit choice to connect.
        environment.autoConnectPaused = false
        start(requested)
    }

    /** The driver keeps the running session. */
    fun declineSwitch() {
        if (_pendingSwitch.value != null) {
            note("driver kept the ${_state.value.engine} session")
        }
        _pendingSwitch.value = null
    }

    /**
     * A USB accessory detached. A pending USB switch, a Blocked/Failed USB request and a
     * running USB session are each cleared after a grace period if the phone does not
     * come back.
     */
    fun onUsbDetached() {
        val pending = _pendingSwitch.value
        if (pending != null) {
            // Withdrawn only if it is still the same USB offer and its phone did not come back
            // within the grace.
            main.postDelayed({
                if (
                    pending.transport == Transport.USB &&
                    _pendingSwitch.value === pending &&
                    !environment.usbPhonePresent(pending.engine)
                ) {
                    _pendingSwitch.value = null
                }
            }, USB_GONE_GRACE_MILLIS)
        }

        // A Blocked/Failed USB request must not stay on screen once its phone is gone.
        val shown = _state.value
        val persistent = (shown as? SessionState.Blocked)?.request
            ?: (shown as? SessionState.Failed)?.request
        if (persistent?.transport == Transport.USB) {
            val blockedRequest = persistent
            main.postDelayed({
                // Identity check: if the state changed during the grace, for example through a
                // retry or a new block, nothing is cleared.
                if (_state.value === shown && !environment.usbPhonePresent(blockedRequest.engine)) {
                    note("USB phone for ${blockedRequest.engine} unplugged; clearing its" +
                            " ${shown.javaClass.simpleName.lowercase()} state")
                    stop()
                }
            }, USB_GONE_GRACE_MILLIS)
            // A Blocked or Failed state means no session is running, so the USB session check
            // below is skipped.
            return
        }

        val current = shown
        if (current !is SessionState.Active) return
        // A wireless session is not dropped by the absence of a cable.
        if (current.request.transport != Transport.USB) return
        main.removeCallbacks(usbGoneCheck)
        // Once connected, a missing USB phone ends the session after 1.2 s instead of 3.5 s.
        val grace = if (
            current.phase is SessionState.Phase.Connected || everConnected
        ) USB_GONE_CONNECTED_GRACE_MILLIS else USB_GONE_GRACE_MILLIS
        main.postDelayed(usbGoneCheck, grace)
    }

    private fun cancelPhoneWait() {
        preferredWait?.let(main::removeCallbacks)
        preferredWait = null
        fallbackPhone = null
    }

    /**
     * The driver has a preferred phone: start it if it is present, otherwise wait a few
     * seconds for it and then fall back to another phone.
     */
    private fun autoPick(options: List<PhoneOption>, lastPhone: String?) {
        // Callers check preferredPhone first; without one, nothing starts and nothing is waited
        // for.
        val preferred = environment.preferredPhone ?: return
        fun usable(phone: PhoneOption): Boolean =
            phone.present &&
                phone.kind.engine?.let { eng ->
                    !environment.wirelessUnavailable(eng) && !usbHolds(eng)
                } == true
        fun start(phone: PhoneOption?): Boolean {
            val engine = phone?.kind?.engine ?: return false
            this.start(SessionRequest(engine, Transport.WIRELESS, phone.address, phone.name))
            return true
        }
        val connectedUsable = options.filter(::usable)
        if (start(connectedUsable.firstOrNull { it.address.equals(preferred, ignoreCase = true) })) {
            return
        }
        val fallback = connectedUsable.firstOrNull()
        // A call without a usable phone keeps the fallback found earlier.
        if (fallback != null) fallbackPhone = fallback
        // Only one wait runs at a time; later calls only update the fallback phone.
        if (preferredWait != null) return
        val wait = Runnable {
            // Read before cancelPhoneWait() clears fallbackPhone.
            val remembered = fallbackPhone
            cancelPhoneWait()
            if (
                !environment.autoConnectBluetooth || environment.autoConnectPaused ||
                _state.value.isActive
            ) return@Runnable
            val connectedNow = environment.connectedPhones()
                .filter { it.present && it.kind.engine != null }
            // Order of choice: the preferred phone connected now, the remembered fallback
            // connected now, any connected phone, the remembered fallback, then the preferred
            // phone or the last phone from the original options, present or not.
            val fallbackNow = connectedNow.firstOrNull {
                it.address.equals(environment.preferredPhone, ignoreCase = true)
            } ?: connectedNow
                .firstOrNull { it.address.equals(remembered?.address, ignoreCase = true) }
                ?: connectedNow.firstOrNull()
                ?: remembered
                ?: options.firstOrNull { it.address.equals(environment.preferredPhone, ignoreCase = true) }
                ?: options.firstOrNull { it.address.equals(lastPhone, ignoreCase = true) }
                ?: return@Runnable
            val engine = fallbackNow.kind.engine ?: return@Runnable
            // A phone taken from the options has not been through usable(), so the same gates are
            // applied again.
            if (environment.wirelessUnavailable(engine) || usbHolds(engine)) return@Runnable
            this.start(SessionRequest(engine, Transport.WIRELESS, fallbackNow.address, fallbackNow.name))
            // No phone was seen nearby: this start is only a guess.
            if (connectedNow.isEmpty() && remembered == null) speculativePhone = fallbackNow.address
        }
        main.postDelayed(wait, 6_000L)
        preferredWait = wait
    }

    /** Bluetooth reported a phone of [kind] as connected. */
    fun onBluetoothPhone(address: String, kind: PhoneKind, phoneName: String?) {
        val engine = kind.engine ?: return
        val active = (_state.value as? SessionState.Active)?.request
        // The running USB session of this engine belongs to a different phone.
        val anotherThanUsb = active?.transport == Transport.USB &&
            active.engine == engine &&
            when {
                // A known address decides. Otherwise two non-blank names decide. With neither, the
                // Bluetooth phone is taken to be the USB one.
                active.phoneAddress != null -> !active.phoneAddress.equals(address, true)
                !active.phoneName.isNullOrBlank() && !phoneName.isNullOrBlank() ->
                    !active.phoneName.trim().equals(phoneName.trim(), ignoreCase = true)
                else -> false
            }
        if (!environment.autoConnectBluetooth) {
            note("Bluetooth $engine phone: automatic start is off")
            return
        }
        if (environment.wirelessUnavailable(engine)) {
            note("Bluetooth $engine phone: wireless is not available on this stereo")
            return
        }
        if (environment.autoConnectPaused) {
            note("Bluetooth $engine phone: paused by the driver")
            return
        }
        // Do not start a parallel session while a wireless reconnect is scheduled.
        if (wirelessReconnect != null) {
            note("Bluetooth $engine phone: waiting for the scheduled Android Auto reconnect")
            return
        }

        // A USB phone of the same engine blocks wireless, unless the Bluetooth phone is clearly
        // another phone than the running USB session's.
        if (usbHolds(engine) && !anotherThanUsb) {
            note("Bluetooth $engine phone: a $engine phone is on USB; not starting wireless")
            return
        }

        if (speculativePhone != null && active != null &&
            (_state.value as? SessionState.Active)?.phase !is SessionState.Phase.Connected &&
            !address.equals(speculativePhone, ignoreCase = true)
        ) {
            // A real phone turned up while a guessed one is still connecting: pick again.
            stop()
            // stop() has cleared speculativePhone; the new phone joins the options as present.
            autoPick(environment.connectedPhones() + PhoneOption(address, phoneName, kind, true), address)
            return
        }
        if (_state.value.isActive) {
            // The guessed phone turned out to be nearby, so it is no longer treated as a guess.
            if (address.equals(speculativePhone, ignoreCase = true)) speculativePhone = null
            // Another phone while a session runs: offer a switch once per session.
            val request = (_state.value as SessionState.Active).request
            // No offer for the phone already running or already offered.
            if (request.phoneAddress?.equals(address, ignoreCase = true) != true &&
                _pendingSwitch.value?.phoneAddress?.equals(address, ignoreCase = true) != true &&
                address.uppercase() !in offeredThisSession
            ) {
                // Stored in upper case so the once-per-session check ignores case; stop() empties
                // the set.
                offeredThisSession += address.uppercase()
                note("Bluetooth $engine phone while a ${request.engine} session runs;" +
                    " offering a switch")
                _pendingSwitch.value = SessionRequest(engine, Transport.WIRELESS,
                    phoneAddress = address, phoneName = phoneName)
            }
            return
        }
        // Ask before starting if a phone of the other kind is already connected.
        val connectedOthers = environment.connectedPhones()
            .filter { !it.address.equals(address, ignoreCase = true) }
        // The new phone is added as present, and PhoneChoice.decide then picks between starting it
        // and asking.
        val candidates = connectedOthers + PhoneOption(address, phoneName, kind, true)
        // A preferred phone settles it without a question.
        if (environment.preferredPhone != null) {
            autoPick(candidates, address)
            return
        }
        when (val choice = PhoneChoice.decide(candidates, address)) {
            is PhoneChoice.Decision.Ask -> {
                note("Bluetooth $engine phone while a phone of the other kind is" +
                    " connected too; asking the driver")
                _pendingChoice.value = choice.phones
            }
            else -> start(SessionRequest(engine, Transport.WIRELESS,
                phoneAddress = address, phoneName = phoneName))
        }
    }

    /** True when automatic USB start is on and a USB phone of [engine] is present. */
    private fun usbHolds(engine: Engine): Boolean =
        environment.autoConnectUsb && environment.usbPhonePresent(engine)

    /**
     * The Bluetooth pairing with [address] was lost. A connected session, or one for
     * another phone, is left alone; otherwise the request is shown as blocked.
     */
    fun onPairingLost(address: String, kind: PhoneKind, phoneName: String?) {
        val engine = kind.engine ?: return
        val current = _state.value
        if (current is SessionState.Active) {
            // A session without an address never matches. Only a not-yet-connected session for
            // this very phone is stopped and shown as blocked.
            val sameSlot = current.request.phoneAddress?.equals(address, ignoreCase = true) == true
            if (!sameSlot || current.phase is SessionState.Phase.Connected) {
                note("Bluetooth pairing lost for another or a connected phone")
                return
            }
            stop()
        }
        note("$engine blocked: this screen's Bluetooth pairing with the phone was lost")
        _state.value = SessionState.Blocked(
            SessionRequest(engine, Transport.WIRELESS, phoneAddress = address,
                phoneName = phoneName),
            listOf(Problem.PAIRING_LOST),
        )
    }

    /** Home was shown with a last phone: connect it wirelessly if allowed. */
    fun onHomeShown(address: String?, kind: PhoneKind?, phoneName: String?) {
        val engine = kind?.engine ?: return
        val remembered = address ?: return
        val now = SystemClock.uptimeMillis()
        if (!environment.autoConnectBluetooth || environment.autoConnectPaused) return
        // A running session or a scheduled reconnect must not be hijacked.
        if (wirelessReconnect != null || _state.value !is SessionState.Idle) return
        if (environment.wirelessUnavailable(engine)) {
            note("Home shown: wireless is not available on this stereo; not connecting")
            return
        }
        if (usbHolds(engine)) {
            note("Home shown: a $engine phone is on USB; not connecting wirelessly")
            return
        }
        // One automatic start per cooldown window.
        if (now - lastHomeAutoStart < HOME_AUTO_START_COOLDOWN_MILLIS) return
        // A session that ended within the cooldown also blocks the auto-start, so returning to
        // Home does not reconnect a session that just ended.
        if (now - lastSessionEndedAt < HOME_AUTO_START_COOLDOWN_MILLIS) return
        lastHomeAutoStart = now
        note("Home shown: connecting the last phone ($engine)")
        start(SessionRequest(engine, Transport.WIRELESS, phoneAddress = remembered, phoneName = phoneName))
    }

    /**
     * Home was shown with these phone [options]. Auto-connect if automatic start is on
     * and nothing is running, or ask the driver which phone to use.
     */
    fun onHomeShown(options: List<PhoneOption>, lastPhone: String?) {
        val now = SystemClock.uptimeMillis()
        if (!environment.autoConnectBluetooth || environment.autoConnectPaused ||
            wirelessReconnect != null || _state.value !is SessionState.Idle
        ) return
        val candidates = options.filter { option ->
            option.kind.engine?.let { eng -> !environment.wirelessUnavailable(eng) && !usbHolds(eng) }
                ?: false
        }
        if (environment.preferredPhone != null && candidates.isNotEmpty()) {
            // With a preferred phone the cooldown is checked here, since autoPick has none of its
            // own.
            if (now - lastHomeAutoStart < HOME_AUTO_START_COOLDOWN_MILLIS ||
                now - lastSessionEndedAt < HOME_AUTO_START_COOLDOWN_MILLIS
            ) return
            lastHomeAutoStart = now
            autoPick(candidates, lastPhone)
            return
        }
        when (val choice = PhoneChoice.decide(candidates, lastPhone)) {
            is PhoneChoice.Decision.Start -> onHomeShown(choice.phone.address, choice.phone.kind,
                choice.phone.name)
            is PhoneChoice.Decision.Ask -> {
                if (now - lastHomeAutoStart < HOME_AUTO_START_COOLDOWN_MILLIS) return
                if (now - lastSessionEndedAt < HOME_AUTO_START_COOLDOWN_MILLIS) return
                lastHomeAutoStart = now
                note("Home shown: ${choice.phones.size} phones of both kinds could connect;" +
                    " asking the driver")
                _pendingChoice.value = choice.phones
            }
            PhoneChoice.Decision.Nothing -> {}
        }
    }

    /** The driver tapped a phone on the choice sheet. */
    fun choosePhone(phone: PhoneOption) {
        _pendingChoice.value = null
        connect(phone.address, phone.kind, phone.name)
    }

    /** The driver dismissed the choice sheet without choosing. */
    fun dismissChoice() {
        _pendingChoice.value = null
    }

    /**
     * The stereo reported ACC on. Resets the auto-start cooldowns and, if asked, clears a
     * previous wireless Android Auto error.
     */
    fun onCarStarted(retryStaleAndroidAuto: Boolean = false) {
        // Setting both to one cooldown in the past lets the next Home screen auto-start at once.
        lastHomeAutoStart = -HOME_AUTO_START_COOLDOWN_MILLIS
        lastSessionEndedAt = -HOME_AUTO_START_COOLDOWN_MILLIS
        note("the stereo reported ACC on")
        if (!retryStaleAndroidAuto || !environment.autoConnectBluetooth ||
            environment.autoConnectPaused || wirelessReconnect != null ||
            _pendingChoice.value != null
        ) return
        val previous = when (val state = _state.value) {
            is SessionState.Failed -> state.request
            is SessionState.Blocked -> state.request
            else -> null
        } ?: return
        // Only a wireless, non-self-mode Android Auto error is cleared. stop() returns the state
        // to Idle, so Home may start again.
        if (previous.engine != Engine.ANDROID_AUTO ||
            previous.transport != Transport.WIRELESS ||
            previous.selfMode
        ) return

        note("J8 wake: clearing the previous wireless Android Auto error")
        stop()
    }

    /** The user chose this head unit itself on the choice sheet. */
    fun startSelf() {
        _pendingChoice.value = null
        environment.autoConnectPaused = false
        start(SessionRequest(Engine.ANDROID_AUTO, Transport.WIRELESS, null, null, selfMode = true))
    }

    /** The user asked to connect this phone. */
    fun connect(address: String?, kind: PhoneKind, phoneName: String?, transport: Transport = Transport.WIRELESS) {
        val engine = kind.engine ?: return
        _pendingChoice.value = null
        // A deliberate tap resumes what an earlier disconnect paused.
        environment.autoConnectPaused = false
        address?.let { environment.rememberPhone(it, null, phoneName) }
        // Connecting the already-running phone must not restart its session.
        val current = (_state.value as? SessionState.Active)?.request
        // String?.equals with ignoreCase treats two nulls as equal, so a running session without
        // an address matches a connect without one.
        if (current != null &&
            !current.selfMode &&
            current.engine == engine &&
            current.transport == transport &&
            current.phoneAddress.equals(address, ignoreCase = true)) {
            note("$engine already running for this phone; not restarting")
            return
        }
        start(SessionRequest(engine, transport,
            phoneAddress = address, phoneName = phoneName))
    }

    /** Retry whatever the last session (or block) was about. */
    fun retry() {
        // An Active session is restarted from scratch as well.
        val request = when (val state = _state.value) {
            is SessionState.Blocked -> state.request
            is SessionState.Failed -> state.request
            is SessionState.Active -> state.request
            else -> return
        }
        environment.autoConnectPaused = false
        start(request)
    }

    fun forgetPhone(phoneAddress: String) {
        profiles.forget(phoneAddress)
    }

    /**
     * The Bluetooth adapter is on again. Only a request that was blocked on Bluetooth
     * restarts, and only on the conditions auto-connect would allow anyway.
     */
    fun onBluetoothReady() {
        val blocked = when (val state = _state.value) {
            is SessionState.Blocked -> state.request.takeIf {
                state.problems.contains(Problem.BLUETOOTH_OFF)
            }
            is SessionState.Failed -> state.request.takeIf {
                state.reason == FailureReason.HEAD_UNIT_BLUETOOTH_OFF
            }
            else -> null
        } ?: return
        if (blocked.transport == Transport.WIRELESS && environment.autoConnectBluetooth &&
            !environment.autoConnectPaused && !usbHolds(blocked.engine) &&
            _pendingChoice.value == null
        ) {
            // With a preferred phone, pick among the connected phones and the blocked one.
            if (environment.preferredPhone != null) {
                val eligible = environment.connectedPhones()
                val engine = blocked.engine
                val remembered = blocked.phoneAddress?.let {
                    // The blocked phone joins the pool as not present; its kind follows from the
                    // engine.
                    PhoneOption(
                        it, blocked.phoneName,
                        if (engine == Engine.ANDROID_AUTO) PhoneKind.ANDROID else PhoneKind.IPHONE,
                        false,
                    )
                }
                val pool = eligible + listOfNotNull(remembered)
                // With no phone at all to pick from, the blocked request is started directly.
                if (pool.isNotEmpty()) {
                    autoPick(pool, blocked.phoneAddress)
                    return
                }
            }
            note("Bluetooth ready; retrying the wireless connection")
            start(blocked)
        }
    }

    /** A setting changed; if a session is blocked, try once more. */
    fun onSettingsChanged() {
        if (_state.value !is SessionState.Blocked) return
        note("settings changed; checking the blocked request again")
        retry()
    }

    /**
     * The stereo's Bluetooth has been probed again after a block on the external
     * Bluetooth module; start the blocked request if wireless is available now.
     */
    fun onStereoProbe() {
        val blocked = _state.value as? SessionState.Blocked ?: return
        if (Problem.EXTERNAL_BLUETOOTH !in blocked.problems) return
        if (environment.wirelessUnavailable(blocked.request.engine)) return
        note("stereo Bluetooth probe changed; starting the blocked request again")
        start(blocked.request)
    }

    /** The driver wants the session gone now. */
    fun disconnect() {
        note("driver disconnect")
        // Automatic starts stay off until the driver connects again.
        environment.autoConnectPaused = true
        val wasActive = _state.value.isActive
        // markDriverStop must see the Active state, so it runs before stop() turns the state Idle.
        markDriverStop(_state.value)
        stop()
        if (wasActive) environment.returnHome()
    }

    /** Tear everything down without leaving a failure behind. */
    fun stop() {
        cancelWirelessReconnect()
        cancelPhoneWait()
        speculativePhone = null
        // Only the end of an Active session starts the Home auto-start cooldown; clearing a
        // Blocked or Failed state does not.
        if (_state.value.isActive) lastSessionEndedAt = SystemClock.uptimeMillis()
        // A pending USB switch survives the stop; onUsbDetached clears it once its phone has been
        // gone for USB_GONE_GRACE_MILLIS.
        if (_pendingSwitch.value?.transport != Transport.USB) _pendingSwitch.value = null
        // A new session may offer each phone again.
        offeredThisSession.clear()
        ++token
        endAttempt()
        main.removeCallbacks(usbGoneCheck)
        // running is read before the state becomes Idle and cleared before the engine stops, so a
        // second stop() finds nothing left to stop.
        val stoppingEngine = running
        _state.value = SessionState.Idle
        if (stoppingEngine != null) {
            running = null
            environment.onEngaged(null)
            stopEngine(stoppingEngine)
        }
        drainAfterStop()
    }

    /** Remembers which USB engine (if its phone is still plugged in) was just stopped. */
    private fun markDriverStop(stopped: SessionState) {
        val active = stopped as? SessionState.Active
        driverStoppedUsbEngine = active?.request?.engine?.takeIf {
            active.request.transport == Transport.USB && environment.usbPhonePresent(it)
        }
        driverStoppedAt = SystemClock.uptimeMillis()
    }

    // -------- attempts

    private fun start(request: SessionRequest, reconnectAttempt: Int = 0) {
        _pendingChoice.value = null
        // Raised before stop(), so the start note and everything after it carry the new session
        // number.
        ++sessionId
        note("start ${request.engine} ${request.transport} known=${request.phoneAddress != null}")
        // stop() bumps the token. The begin below receives the new value, and every callback of
        // this session compares against it.
        stop()
        // Per-session counters are reset after stop(), so recovery steps, quick retries and
        // connection marks never carry over. wirelessReconnectAttempt takes the number passed by a
        // scheduled reconnect, or 0 for any other start.
        recoveries.clear()
        everConnected = false
        wirelessReconnectAttempt = reconnectAttempt
        wirelessConnectedAt = null
        quickRetries = 0
        if (request.transport == Transport.WIRELESS && !request.selfMode &&
            environment.wirelessUnavailable(request.engine)
        ) {
            note("${request.engine} blocked: wireless is not available on this stereo" +
                " (external Bluetooth module)")
            _state.value = SessionState.Blocked(request, listOf(Problem.EXTERNAL_BLUETOOTH))
            // The stereo may turn out to allow wireless after all.
            val blockedToken = token
            // The probe result only counts while this Blocked state belongs to the current
            // session.
            environment.recheckStereo(request.engine) {
                main.post { if (blockedToken == token) onStereoProbe() }
            }
            return
        }

        val paths = if (request.transport == Transport.WIRELESS && !request.selfMode) {
            val configured = environment.wirelessPaths(request)
            profiles.rankPaths(request, configured).also {
                if (it != configured) {
                    note("wireless paths $configured re-ordered by this phone's record: $it")
                }
            }
        } else {
            // USB and self-mode sessions get one attempt with no wireless path.
            listOf(null)
        }
        // Warm-up only on the first begin of a session; replaceAttempt calls begin without it.
        begin(request, paths, index = 0, token = token, warm = true)
    }

    // Page the iPhone over Bluetooth while wireless CarPlay starts.
    private fun warmUp(request: SessionRequest) {
        if (request.engine != Engine.CARPLAY ||
            request.transport != Transport.WIRELESS || request.phoneAddress == null) return
        val warmToken = token
        val startedAt = clock()
        val launched = environment.warmUp(request) {
            main.post {
                if (warmToken == token) note("Bluetooth warm-up finished in ${clock() - startedAt} ms")
            }
        }
        if (launched) note("paging the iPhone over Bluetooth while CarPlay starts")
    }

    private fun begin(
        request: SessionRequest,
        paths: List<WirelessPath?>,
        index: Int,
        token: Int,
        phase: SessionState.Phase = SessionState.Phase.Starting,
        notice: Notice? = null,
        warm: Boolean = false,
    ) {
        val path = paths[index]
        // Self-mode sessions skip the preflight checks.
        val refused = if (request.selfMode) emptyList() else environment.preflight(request, path)
        if (refused.isNotEmpty()) {
            note("${request.engine} blocked on ${where(path, request.selfMode)}: $refused")
            _state.value = SessionState.Blocked(request, refused)
            // Only the car hotspot is off: try to switch it on once, then start again.
            if (refused == listOf(Problem.CAR_HOTSPOT_OFF) &&
                hotspotTriedFor !== request
            ) {
                hotspotTriedFor = request
                val attempted = environment.turnOnCarHotspot { on ->
                    main.post {
                        // Used only if the session was not stopped and is still Blocked; a failed
                        // switch leaves the Blocked state shown.
                        if (token == this.token && _state.value is SessionState.Blocked) {
                            note(if (on) "car hotspot is on; starting again"
                            else "could not switch the car hotspot on")
                            if (on) begin(request, paths, index, token, phase, notice, warm)
                        }
                    }
                }
                if (attempted) note("switching the car hotspot on")
            }
            return
        }

        if (warm) warmUp(request)

        val plan = SessionPlan(
            engine = request.engine,
            transport = request.transport,
            path = path,
            phoneAddress = request.phoneAddress,
            phoneName = request.phoneName,
            usbAttach = request.usbAttach,
            attempt = index + 1,
            selfMode = request.selfMode,
        )

        // The state turns Active and running is set before the engine actually starts. A stop() in
        // between therefore still stops this engine and bumps the token that cancels the queued
        // start.
        _state.value = SessionState.Active(request, path, index + 1, phase, notice)
        running = request.engine
        environment.onEngaged(request.engine)
        main.removeCallbacks(usbGoneCheck)

        // The engine starts only once every engine being stopped has stopped.
        whenEnginesStopped {
            // The start may have been queued behind a stop; if the session was stopped or replaced
            // meanwhile, the token no longer matches and nothing starts.
            if (token != this.token) return@whenEnginesStopped
            worker.execute {
                // Settings are applied on the worker thread; a failure is only logged and the
                // engine start still goes ahead.
                runCatching { applySettings(plan) }.onFailure {
                    Log.w(TAG, "could not apply settings", it)
                }
                main.post {
                    // Checked again after the worker hop, since stop() may have run while settings
                    // were applied.
                    if (token != this.token) return@post
                    val attempt = Attempt(request, plan, paths, index, id = ++nextAttemptId,
                        now = clock())
                    this.attempt = attempt
                    note("${plan.engine} starting on ${where(path, plan.selfMode)}" +
                        " (attempt ${plan.attempt})")
                    // getValue throws when no adapter is registered, so every engine a request can
                    // carry needs an entry in adapters. Events are posted to the main thread and
                    // bound to this Attempt.
                    adapters.getValue(plan.engine).start(plan) { event ->
                        main.post { onEvent(attempt, event) }
                    }
                    armWatchdog()
                }
            }
        }
    }

    private fun onEvent(a: Attempt, event: AdapterEvent) {
        // Events from an attempt that was replaced or ended are dropped here; endAttempt() clears
        // attempt before any new one is created.
        if (attempt !== a) return
        val current = _state.value as? SessionState.Active ?: return
        val request = a.request
        val plan = a.plan
        when (event) {
            is AdapterEvent.Progress -> onProgress(a, current, event)
            is AdapterEvent.Retrying -> {
                val now = clock()
                if (current.phase is SessionState.Phase.Connected) {
                    // A connected link that retries starts its timing over.
                    a.startedAt = now
                    a.totalFired = false
                    enterStage(a, ProgressStage.WAITING_FOR_PHONE, now)
                }
                val detail = event.detail ?: event.reason.retryText(plan.engine)
                note("${plan.engine} retrying at ${a.stage} (attempt ${event.attempt}," +
                    " ${event.reason}: $detail)")
                _state.value = current.copy(phase = SessionState.Phase.Retrying(
                    event.attempt, event.reason, a.stage, detail))
                armWatchdog()
            }
            AdapterEvent.Connected -> {
                val now = clock()
                main.removeCallbacks(watchdog)
                val elapsed = now - a.startedAt
                // Stage timing and success are recorded once per attempt; a later Connected within
                // the same attempt does not count again.
                if (!a.connectedOnce) {
                    a.connectedOnce = true
                    if (plan.engine == Engine.CARPLAY) {
                        environment.carPlayPictureCame()
                    }
                    profiles.recordStage(request, plan.path, a.stage, now - a.stageSince)
                    profiles.recordSuccess(request, plan.path, elapsed)
                }
                everConnected = true
                wirelessConnectedAt = now
                note("${plan.engine} connected on ${where(plan.path, plan.selfMode)} in $elapsed ms")
                plan.path?.let {
                    request.phoneAddress?.let { address ->
                        environment.rememberWorkingPath(plan.engine, address, it)
                    }
                }
                val phone = if (plan.engine == Engine.CARPLAY) PhoneKind.IPHONE
                    else PhoneKind.ANDROID
                request.phoneAddress?.let { environment.rememberPhone(it, phone, request.phoneName) }
                // Also remember the phone the module reports, if it is another one.
                val module = environment.modulePhone(plan.engine)
                // Remembered only when the module reports another address. With no request
                // address, any module phone is remembered.
                if (module != null && module.first != request.phoneAddress) {
                    environment.rememberPhone(module.first, phone, module.second)
                }
                _state.value = current.copy(phase = SessionState.Phase.Connected, notice = null)
            }
            is AdapterEvent.Stalled -> {
                val now = clock()
                note("${plan.engine} stuck at ${a.stage} after ${now - a.stageSince} ms:" +
                    " ${event.detail}")
                noPicture(a)
                // Head-unit-server stalls are only reported; no retry or recovery follows.
                if (plan.path == WirelessPath.HEADUNIT_SERVER) return
                // A few quick retries first, then the recovery playbook.
                val quickRetry = quickRetries < MAX_QUICK_RETRIES
                // Counted per session, not per attempt: start() resets the count and
                // replaceAttempt does not. So at most MAX_QUICK_RETRIES stalls retry quickly
                // before recover() takes over.
                if (quickRetry) {
                    ++quickRetries
                    profiles.recordFailure(request, plan.path, event.reason.name, a.stage, event.detail)
                if (event.reason == FailureReason.PHONE_REFUSED_WIFI && plan.path == WirelessPath.SAME_WIFI) {
                    environment.wifiRefused(plan.engine)
                }
                    replaceAttempt(a, index = a.index,
                        SessionState.Phase.Retrying(a.index + 1, event.reason, a.stage,
                            event.detail), notice = null)
                } else {
                    // Counting the expiry here also moves the next watchdog deadline one stage
                    // deadline further.
                    ++a.expiries
                    recover(a, a.stage, now - a.stageSince, stageDeadline(a))
                }
            }
            is AdapterEvent.Restart -> {
                // A fresh start on the same path.
                note("${plan.engine} restarting on ${where(plan.path, plan.selfMode)}:" +
                    " ${event.detail}")
                replaceAttempt(a, index = a.index, SessionState.Phase.Starting, notice = null,
                    networkSuspect = false)
            }
            is AdapterEvent.Ended -> {
                // The reconnect number is worked out before stop() and before the pause flag
                // changes. A session the driver ended never reconnects.
                val retry = if (event.byUser) null else nextWirelessReconnect(a)
                note("${plan.engine} session ended${if (event.byUser) " by the driver" else ""}")
                if (!event.byUser &&
                    (request.transport == Transport.WIRELESS ||
                            !environment.usbPhonePresent(plan.engine))
                ) environment.returnHome()
                if (event.byUser) environment.autoConnectPaused = true
                // Recorded even when the phone ended the session, so a USB re-attach within
                // REENUMERATION_WINDOW_MILLIS does not restart it.
                markDriverStop(current)
                stop()
                // Scheduled only after stop(): stop() cancels any reconnect and bumps the token,
                // so scheduling earlier would be cancelled at once or carry a stale token.
                retry?.let { scheduleWirelessReconnect(request, it) }
            }
            is AdapterEvent.Failed -> {
                profiles.recordFailure(request, plan.path, event.reason.name, a.stage, event.detail)
                if (event.reason == FailureReason.PHONE_REFUSED_WIFI && plan.path == WirelessPath.SAME_WIFI) {
                    environment.wifiRefused(plan.engine)
                }
                val next = a.index + 1
                // Only path-related failures move on to the next path. Any other failure, or one
                // on the last path, ends the session.
                if (event.reason.pathRelated && next < a.paths.size) {
                    note("${plan.engine} on ${plan.path} failed (${event.reason}" +
                        "${event.detail?.let { ": $it" }.orEmpty()}); trying ${a.paths[next]}")
                    val detail = event.detail ?: event.reason.retryText(plan.engine)
                    replaceAttempt(a, index = next, SessionState.Phase.Retrying(
                        next + 1, event.reason, a.stage, detail), notice = null)
                } else {
                    failSession(a, event.reason, event.detail)
                }
            }
        }
    }

    private fun onProgress(a: Attempt, current: SessionState.Active, event: AdapterEvent.Progress) {
        val now = clock()
        val stage = ConnectionProfiles.normalize(event.stage)
        a.step = event.step
        a.stepCount = event.stepCount

        var notice = current.notice
        if (stage != a.stage) {
            // Only a forward move closes the previous stage.
            if (order(stage) > order(a.stage)) {
                if (!a.connectedOnce) {
                    profiles.recordStage(a.request, a.plan.path, a.stage, now - a.stageSince)
                }
                notice = null
                a.phoneSilent = false
            }
            // A backward move still restarts the stage clock, but records nothing and keeps the
            // notice.
            enterStage(a, stage, now)
            armWatchdog()
        }
        // A phone that went silent keeps being shown as not answering.
        val shown = if (a.phoneSilent && stage == ProgressStage.WAITING_FOR_PHONE) {
            ProgressStage.PHONE_NOT_ANSWERING
        } else event.stage
        _state.value = current.copy(
            phase = SessionState.Phase.Progress(event.step, event.stepCount, shown),
            notice = notice)
    }

    private fun enterStage(a: Attempt, stage: ProgressStage, now: Long) {
        a.stage = stage
        a.stageSince = now
        a.expiries = 0
        a.hinted = false
    }

    /**
     * How long this attempt may sit in the current stage: the profile's deadline,
     * or the module wait if that is longer.
     */
    private fun stageDeadline(a: Attempt): Long {
        val profileDeadline = profiles.deadline(a.request, a.plan.path, a.stage)
        val generosity = moduleWait(a)
        // Example: a usual deadline of 12 000 ms and a module wait of 30 000 ms give 30 000 ms.
        // Without a module wait, the usual deadline stands.
        return if (generosity == null) profileDeadline else maxOf(profileDeadline, generosity)
    }

    /** Extra time for a module phone in the early stages, or null. */
    private fun moduleWait(a: Attempt): Long? {
        val wait = environment.modulePhoneWaitMillis(a.request) ?: return null
        return when (a.stage) {
            ProgressStage.WAITING_FOR_PHONE,
            ProgressStage.PHONE_NOT_ANSWERING -> wait
            // The handshake gets a fixed 16 s whenever a module wait applies, whatever its length.
            ProgressStage.HANDSHAKE -> MODULE_HANDSHAKE_MILLIS
            else -> null
        }
    }

    /** After how long the screen says something about this stage. */
    private fun hintAfter(a: Attempt, deadline: Long): Long {
        val wait = moduleWait(a)
        // Example: with no module wait and a 6 000 ms stage deadline, the hint comes at 6 000 ms,
        // together with the first expiry; with a 20 000 ms deadline it comes at 10 000 ms.
        if (wait != null && a.stage != ProgressStage.HANDSHAKE) return wait
        return minOf(NOT_ANSWERING_MILLIS, deadline)
    }

    /** How long the attempt may run regardless of stage. */
    private fun totalDeadline(a: Attempt): Long = profiles.deadline(a.request, a.plan.path, null)

    private fun armWatchdog() {
        main.removeCallbacks(watchdog)
        val a = attempt ?: return
        // A connected session needs no watchdog.
        if ((_state.value as? SessionState.Active)?.phase is SessionState.Phase.Connected) return
        val deadline = stageDeadline(a)
        // Each expiry pushes the next stage deadline one full deadline further. Example:
        // stageSince 1 000, deadline 20 000 and expiries 0 give 21 000; without a hint yet,
        // hintAfter 10 000 pulls it to 11 000; with startedAt 0 and a total deadline of 60 000,
        // the earliest (11 000) wins.
        var due = a.stageSince + (a.expiries + 1) * deadline
        if (!a.hinted) due = minOf(due, a.stageSince + hintAfter(a, deadline))
        if (!a.totalFired) due = minOf(due, a.startedAt + totalDeadline(a))
        // A due time already in the past fires on the next loop pass instead of posting a negative
        // delay.
        main.postDelayed(watchdog, (due - clock()).coerceAtLeast(0L))
    }

    private fun onWatchdog() {
        val a = attempt ?: return
        val current = _state.value as? SessionState.Active ?: return
        if (current.phase is SessionState.Phase.Connected) return
        val now = clock()
        val deadline = stageDeadline(a)
        val held = now - a.stageSince
        if (!a.hinted && held >= hintAfter(a, deadline)) {
            a.hinted = true
            hint(a, held)
        }
        // Uses the same multiple as armWatchdog, so one firing handles at most one stage expiry.
        // With a 20 000 ms deadline, expiries reach 1 at 20 s and 2 at 40 s.
        if (held >= (a.expiries + 1) * deadline) {
            ++a.expiries
            recover(a, a.stage, held, deadline)
        }
        // recover() may have replaced or failed the attempt; the identity check keeps the total
        // deadline and the rearming from acting on an ended attempt.
        if (attempt === a && !a.totalFired && now - a.startedAt >= totalDeadline(a)) {
            a.totalFired = true
            // Passing stage null gives the total deadline its own counter in recoveries, separate
            // from every stage's.
            recover(a, stage = null, waited = now - a.startedAt, deadline = totalDeadline(a))
        }
        if (attempt === a) armWatchdog()
    }

    /** Tell the driver that the current stage takes long; never cancels anything. */
    private fun hint(a: Attempt, waited: Long) {
        val current = _state.value as? SessionState.Active ?: return
        // A silent phone gets its own notice, and its progress stage is shown as not answering;
        // the "longer than usual" text is only for other stages.
        if (a.stage == ProgressStage.WAITING_FOR_PHONE && !a.request.selfMode) {
            a.phoneSilent = true
            note("${a.plan.engine}: the phone has not answered for ${waited / 1000} s")
            val phase = when (val phase = current.phase) {
                is SessionState.Phase.Progress -> if (phase.stage == ProgressStage.WAITING_FOR_PHONE) {
                    phase.copy(stage = ProgressStage.PHONE_NOT_ANSWERING)
                } else current.phase
                else -> current.phase
            }
            _state.value = current.copy(phase = phase, notice = Notice(
                Notice.Kind.PHONE_NOT_ANSWERING, a.stage,
                "The phone has not answered for ${waited / 1000} s"))
            return
        }
        val usual = profiles.usualMillis(a.request, a.plan.path, a.stage)
        val name = StallPlaybook.phaseName(a.stage)
        val known = if (usual != null) " (usually ${seconds(usual)})" else ""
        val text = "$name is taking longer than usual$known"
        note("${a.plan.engine}: ${text.replaceFirstChar { it.lowercase() }}, ${waited / 1000} s so far")
        _state.value = current.copy(notice = Notice(Notice.Kind.SLOW, a.stage, text))
    }

    private fun recover(a: Attempt, stage: ProgressStage?, waited: Long, deadline: Long) {
        val plan = a.plan
        val request = a.request
        // A self-mode or head-unit-server session is only waited on at stage level.
        if ((request.selfMode || plan.path == WirelessPath.HEADUNIT_SERVER) && stage != null) {
            note("stall: ${where(plan.path, request.selfMode)}, ${StallPlaybook.phaseName(stage).lowercase()}" +
                " has taken $waited ms; still waiting")
            return
        }
        // Recovery steps are counted per path index and stage, so a new path or a new stage starts
        // the playbook from its first action; start() clears the whole map.
        val key = a.index to stage
        val hasNextPath = a.index + 1 < a.paths.size
        // A stalled wireless Android Auto picture on the car hotspot gets a delayed retry.
        val retryJ8Picture = environment.needsHotspotPictureRecovery && !everConnected &&
            plan.engine == Engine.ANDROID_AUTO &&
            plan.path == WirelessPath.CAR_HOTSPOT &&
            stage == ProgressStage.STARTING_PROJECTION &&
            !hasNextPath
        val actions = StallPlaybook.actions(plan.engine, plan.transport, stage, retryJ8Picture)
        val (action, used) = StallPlaybook.next(actions, recoveries[key] ?: 0, hasNextPath)
        recoveries[key] = used
        val usual = profiles.usualMillis(request, plan.path, stage)
        val phaseName = StallPlaybook.phaseName(stage)
        note(
            "stall: ${plan.engine} ${phaseName.lowercase()} on ${where(plan.path, plan.selfMode)}" +
                " has taken $waited ms (deadline $deadline ms${usual?.let { ", usual $it ms" }.orEmpty()})" +
                "; $action"
        )
        // NUDGE and RESWITCH_USB keep the attempt running, so only the other actions report a
        // missing CarPlay picture.
        if (action != RecoveryAction.NUDGE && action != RecoveryAction.RESWITCH_USB) noPicture(a)
        val kind = AttemptOutcome.stallKind(stage)
        val what = "$phaseName took ${waited / 1000} s"
        val message = "$what: ${StallPlaybook.actionText(action)}"

        when (action) {
            RecoveryAction.NUDGE, RecoveryAction.RESWITCH_USB -> {
                // The adapter may not apply the step. The problem is then recorded as still
                // waiting, and the attempt goes on unchanged.
                val applied = adapters.getValue(plan.engine).recover(action)
                val text = if (applied) message else "$what; still waiting"
                profiles.recordProblem(request, plan.path, stage, kind, text)
                val active = _state.value as? SessionState.Active ?: return
                // A "phone not answering" notice stays on screen.
                if (active.notice?.kind == Notice.Kind.PHONE_NOT_ANSWERING) return
                _state.value = active.copy(notice = Notice(Notice.Kind.RECOVERING,
                    stage, text, action))
            }
            RecoveryAction.RETRY_STEP, RecoveryAction.RESET_WIFI_DIRECT, RecoveryAction.NEXT_PATH -> {
                profiles.recordFailure(request, plan.path, kind, stage, message)
                val reason = StallPlaybook.failure(plan.engine, plan.transport, stage, waited).first
                val index = if (action == RecoveryAction.NEXT_PATH) a.index + 1 else a.index
                val phase = SessionState.Phase.Retrying(index + 1, reason, a.stage, message)
                val notice = Notice(Notice.Kind.RECOVERING, stage, message, action)
                // Only the J8 picture retry waits: from its second use on, the next begin is
                // delayed by J8_PICTURE_RETRY_DELAY_MILLIS. Every other retry begins at once.
                replaceAttempt(a, index = index, phase, notice,
                    // Retrying a step before the network exists keeps the network.
                    networkSuspect = !(action == RecoveryAction.RETRY_STEP &&
                        StallPlaybook.beforeNetwork(stage)),
                    delayMillis = if (retryJ8Picture && used > 1) J8_PICTURE_RETRY_DELAY_MILLIS else 0L)
            }
            RecoveryAction.ASK_REPLUG -> {
                profiles.recordFailure(request, plan.path, kind, stage, message)
                failSession(a, FailureReason.USB,
                    "unplug the phone and plug it in again ($what)")
            }
            RecoveryAction.GIVE_UP -> {
                profiles.recordFailure(request, plan.path, kind, stage, message)
                val (reason, detail) = StallPlaybook.failure(plan.engine, plan.transport, stage, waited)
                failSession(a, reason, detail)
            }
        }
    }

    /** Reports a CarPlay attempt that stalled before its first picture. */
    private fun noPicture(a: Attempt) {
        if (a.plan.engine == Engine.CARPLAY &&
            a.stage == ProgressStage.STARTING_PROJECTION && !a.connectedOnce
        ) environment.carPlayPictureNeverCame()
    }

    /**
     * Stop a failed attempt and start the next one. The failed engine goes down first so
     * the head unit sees one accessory at a time.
     */
    private fun replaceAttempt(
        a: Attempt,
        index: Int,
        phase: SessionState.Phase,
        notice: Notice?,
        networkSuspect: Boolean = true,
        delayMillis: Long = 0L,
    ) {
        // Ends the old attempt first so its late events are dropped. The token stays the same,
        // because the next begin belongs to the same session.
        endAttempt()
        val current = _state.value as? SessionState.Active ?: return
        _state.value = current.copy(phase = phase, notice = notice)
        // running is cleared and the engine stop is counted before begin(), so the new engine
        // start waits in afterStop until this engine has gone down.
        running = null
        // A Wi-Fi Direct network is kept when the same path is retried and not suspected.
        stopEngine(
            a.plan.engine,
            index == a.index && !networkSuspect && a.plan.path == WirelessPath.WIFI_DIRECT,
        )
        // Without a delay the next attempt begins right away, queued behind the stop. With a
        // delay, the engine is reported disengaged during the wait, and the delayed begin is
        // dropped if the session was stopped meanwhile.
        if (delayMillis == 0L) {
            begin(a.request, a.paths, index, token, phase, notice)
            return
        }
        environment.onEngaged(null)
        val retryToken = token
        main.postDelayed({
            if (retryToken == token) begin(a.request, a.paths, index, retryToken, phase, notice)
        }, delayMillis)
    }

    /** The session is over; some failures schedule a wireless reconnect. */
    private fun failSession(a: Attempt, reason: FailureReason, detail: String?) {
        // Only these reasons may lead to a wireless reconnect; nextWirelessReconnect still decides
        // whether one is allowed.
        val retry = when (reason) {
            FailureReason.ENGINE,
            FailureReason.LINK_TOO_WEAK,
            FailureReason.BLUETOOTH,
            FailureReason.PHONE_DID_NOT_ANSWER,
            FailureReason.PHONE_NEVER_REACHED_CAR,
            FailureReason.PHONE_WIFI_OFF -> nextWirelessReconnect(a)
            else -> null
        }
        note("${a.plan.engine} failed: $reason${detail?.let { " ($it)" }.orEmpty()}")
        // Reads the Active state before it is replaced with Failed. A failed USB session whose
        // phone is still plugged in is then not restarted by a re-attach within the window.
        markDriverStop(_state.value)
        // Bumping the token drops every callback and queued start of the failed session.
        ++token
        endAttempt()
        running = null
        environment.onEngaged(null)
        stopEngine(a.plan.engine)
        _state.value = SessionState.Failed(a.request, a.plan.path, reason, detail, a.stage)
        // Scheduled after the token bump, so the reconnect outlives this session's teardown but
        // not a later stop().
        retry?.let { scheduleWirelessReconnect(a.request, it) }
    }

    /**
     * The number of the next wireless Android Auto reconnect, or null when the session
     * must not be re-established. Only a wireless Android Auto session with a known phone
     * that connected before (or is itself a reconnect) qualifies; a link that stayed up
     * long enough starts the count over.
     */
    private fun nextWirelessReconnect(a: Attempt): Int? {
        val request = a.request
        val eligible = request.engine == Engine.ANDROID_AUTO &&
            request.transport == Transport.WIRELESS &&
            request.phoneAddress != null &&
            !request.selfMode &&
            a.plan.path != WirelessPath.HEADUNIT_SERVER &&
            (everConnected || wirelessReconnectAttempt != 0) &&
            environment.autoConnectBluetooth &&
            !environment.autoConnectPaused
        if (!eligible) return null
        // A link that stayed up for STABLE_RECONNECT_MILLIS restarts the count at 1. Example:
        // after the fourth reconnect the link holds 90 s and drops again, so the next number is 1,
        // not 5. Without a stable link, a sixth attempt exceeds MAX_WIRELESS_RECONNECT_ATTEMPTS
        // and yields null.
        val wasStable = wirelessConnectedAt?.let { clock() - it >= STABLE_RECONNECT_MILLIS } ?: false
        val next = if (wasStable) 1 else wirelessReconnectAttempt + 1
        return if (next <= MAX_WIRELESS_RECONNECT_ATTEMPTS) next else null
    }

    /**
     * attemptNumber is at least 1 here because nextWirelessReconnect never returns 0, so the shift
     * count is never negative. The fifth attempt, at 32 s, is the first one cut to 30 s.
     */
    private fun scheduleWirelessReconnect(request: SessionRequest, attemptNumber: Int) {
        val retryToken = token
        // 2 s, 4 s, 8 s, 16 s, then capped at 30 s.
        val delayMillis = (2_000L shl (attemptNumber - 1))
            .coerceAtMost(30_000L)
        note("Android Auto link lost; reconnecting the same phone in ${delayMillis / 1000}s" +
            " (attempt $attemptNumber)")
        val retry = Runnable {
            // Cleared first, so the start below and later Bluetooth or Home events no longer see a
            // reconnect as pending.
            wirelessReconnect = null
            // The reconnect gives way to anything that happened during the delay: a new session, a
            // stop, a pause, auto-connect turned off, or a USB phone of the same engine.
            if (
                retryToken == token && !_state.value.isActive &&
                environment.autoConnectBluetooth && !environment.autoConnectPaused &&
                !usbHolds(request.engine)
            ) {
                start(request, attemptNumber)
            }
        }
        main.postDelayed(retry, delayMillis)
        wirelessReconnect = retry
    }

    private fun cancelWirelessReconnect() {
        wirelessReconnect?.let(main::removeCallbacks)
        wirelessReconnect = null
    }

    private fun endAttempt() {
        attempt = null
        main.removeCallbacks(watchdog)
    }

    private fun stopEngine(engine: Engine, keepWirelessNetwork: Boolean = false) {
        ++stopping
        val began = clock()
        adapters.getValue(engine).stop(keepWirelessNetwork) {
            main.post {
                --stopping
                val tookMs = clock() - began
                note("$engine stopped in $tookMs ms")
                drainAfterStop()
            }
        }
    }

    /**
     * Runs the action at once only when no stop is pending; otherwise it queues behind the
     * outstanding stops, so an engine never starts while another is still shutting down.
     */
    private fun whenEnginesStopped(action: () -> Unit) {
        if (stopping == 0) action() else afterStop.addLast(action)
    }

    private fun drainAfterStop() {
        // Re-checks stopping before each action, because an action may itself begin a stop and
        // push the count above zero again.
        while (stopping == 0 && afterStop.isNotEmpty()) afterStop.removeFirst()()
    }

    private fun note(message: String) {
        // Every log line carries the session number; before the first start (sessionId 0) lines
        // have no tag.
        val line = if (sessionId > 0) "$message #s$sessionId" else message
        Log.i(TAG, line)
        environment.log(line)
    }

    /** One try at starting an engine on one path, with its stage timing. */
    private class Attempt(
        val request: SessionRequest,
        val plan: SessionPlan,
        val paths: List<WirelessPath?>,
        val index: Int,
        val id: Int,
        now: Long,
    ) {
        var stage: ProgressStage = ProgressStage.WAITING_FOR_PHONE
        var stageSince = now
        var expiries = 0
        var hinted = false
        /** The driver has been told the phone is silent. */
        var phoneSilent = false
        var connectedOnce = false
        var startedAt = now
        var totalFired = false
        /**
         * Defaults until the first Progress event reports step and count.
         */
        var step = 1
        var stepCount = 4
    }

    companion object {
        private const val TAG = "CarLink-Session"

        const val HOME_AUTO_START_COOLDOWN_MILLIS = 60_000L

        private const val J8_PICTURE_RETRY_DELAY_MILLIS = 10_000L

        /** How long a USB phone may be gone before its session or state is cleared. */
        const val USB_GONE_GRACE_MILLIS = 3_500L

        /** The shorter grace once the USB session had connected. */
        const val USB_GONE_CONNECTED_GRACE_MILLIS = 1_200L

        const val MODULE_HANDSHAKE_MILLIS = 16_000L

        const val NOT_ANSWERING_MILLIS = 10_000L

        private const val MAX_WIRELESS_RECONNECT_ATTEMPTS = 5

        private const val STABLE_RECONNECT_MILLIS = 60_000L

        const val MAX_QUICK_RETRIES = 2

        // A USB attach this soon after the driver stopped a USB session is ignored.
        const val REENUMERATION_WINDOW_MILLIS = 10_000L

        private fun order(stage: ProgressStage): Int = when (stage) {
            // PHONE_NOT_ANSWERING ranks with WAITING_FOR_PHONE, so moving between the two is not a
            // forward move.
            ProgressStage.WAITING_FOR_PHONE,
            ProgressStage.PHONE_NOT_ANSWERING -> 0
            ProgressStage.HANDSHAKE -> 1
            ProgressStage.JOINING_WIFI -> 2
            ProgressStage.STARTING_PROJECTION -> 3
        }

        /**
         * Example: 4 200 gives "4.2 s" and 15 000 gives "15 s".
         */
        private fun seconds(millis: Long): String = if (millis < 10_000)
            "%.1f s".format(millis / 1000.0)
        else "${millis / 1000} s"
    }
}
