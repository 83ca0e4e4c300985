/*
 * Bridges the connection session and the app's stored preferences to the UI as a single Android
 * view model. Session state is mapped into a LinkState flow. That flow is combined with paired
 * phones, Bluetooth availability, the connected-since time and the attached USB phone kinds into
 * HomeState. Each preference store is mirrored in a MutableStateFlow that the setters re-read
 * after writing. User actions such as connect, retry and fix stamp an attempt time on the
 * elapsedRealtime clock before calling into the session. Changes to the unified settings go
 * through updateSettings, which saves them, rebuilds the network preview and tells the session.
 */
package com.privinor.app.ui

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evtavan.openheadunit.aap.AapProjectionActivity
import com.privinor.app.R
import com.privinor.app.diagnostics.ConnectionLog
import com.privinor.app.diagnostics.GitHubIssueReport
import com.privinor.app.diagnostics.IssueReporter
import com.privinor.app.diagnostics.LastSession
import com.privinor.app.diagnostics.SystemScreens
import com.privinor.app.switcher.SwitcherController
import com.privinor.app.ui.home.PhoneUsual
import com.privinor.app.ui.premium.usbPhoneKinds
import com.privinor.app.ui.settings.SettingsBackup
import com.privinor.app.ui.setup.SetupPermissions
import com.privinor.app.ui.theme.RenderingMode
import com.privinor.app.ui.theme.RenderingPolicy
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileDetector
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.connection.Connection
import com.privinor.core.connection.DeviceEnvironment
import com.privinor.core.connection.PhoneHealth
import com.privinor.core.connection.PhoneOption
import com.privinor.core.connection.SessionRequest
import com.privinor.core.connection.SessionState
import com.privinor.core.connection.WirelessPolicy
import com.privinor.core.connection.toLinkState
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.BluetoothAvailability
import com.privinor.core.detect.ExternalBluetoothProbe
import com.privinor.core.detect.PairedPhone
import com.privinor.core.detect.PhonesRepository
import com.privinor.core.detect.StereoBluetoothReport
import com.privinor.core.diagnostics.EventLog
import com.privinor.core.engine.WifiDirectReset
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.CarLinkPreferences
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.RootMode
import com.privinor.core.settings.SystemWifi
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.UnifiedSettingsStore
import com.privinor.core.settings.WifiDetails
import com.privinor.core.settings.WifiEnvironmentReader
import com.privinor.core.settings.WirelessPath
import com.privinor.core.settings.isValid
import com.privinor.core.settings.matchedTo
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.media.HostAudio
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Properties initialize top to bottom before the init block runs. So preferences, uiPreferences
 * and unifiedStore must be declared above the flows whose initial values read them, and link and
 * home already exist when init starts its collectors.
 */
class CarLinkViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Makes importCarHotspot run at most once per view model, even though refreshPhones may call
     * it many times. It is set before the asynchronous read, so a read that finds no system
     * hotspot is not tried again.
     */
    private var carHotspotImported = false

    internal val app = application
    private val session = Connection.get(app)
    private val preferences = CarLinkPreferences(app)
    private val uiPreferences = UiPreferences(app)
    private val phonesRepository = PhonesRepository(app)

    val pendingSwitch: StateFlow<SessionRequest?> = session.pendingSwitch

    val pendingChoice: StateFlow<List<PhoneOption>?> = session.pendingChoice

    /**
     * Null whenever the session is not Active. distinctUntilChanged means collectors only see
     * actual address changes, not every state emission.
     */
    internal val currentPhoneAddress: Flow<String?> =
        session.state.map { (it as? SessionState.Active)?.request?.phoneAddress }.distinctUntilChanged()

    /**
     * The direct video output preference is read again on each session emission. A value saved by
     * turnOnDirectVideo therefore appears in link at the next state change. Eager sharing with the
     * current state as the seed makes link.value valid immediately, which retry,
     * returnToProjection and forgetAndRepair rely on.
     */
    val link: StateFlow<LinkState> =
        session.state.map { it.toLinkState(AirPlayPersistence.loadDirectVideoOutput(app)) }
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                session.state.value.toLinkState(AirPlayPersistence.loadDirectVideoOutput(app)),
            )

    /**
     * Holds one entry per engine, so a newer session replaces the older one for the same engine.
     * It is internal so SessionLastCollector can fill it.
     */
    internal val lastSessions = HashMap<Engine, LastSession>()

    /**
     * Returns a copy, so callers do not see later updates or conflicting writes.
     */
    fun lastSessions(): Map<Engine, LastSession> = HashMap(lastSessions)

    /** SystemClock.elapsedRealtime milliseconds, the clock attemptStartedAt and the elapsed timers use. */
    internal val _connectedSince = MutableStateFlow<Long?>(null)

    /**
     * Set to elapsedRealtime by connect, connectUsb, startSelf, turnOnDirectVideo, and by retry on
     * a blocked or failed session. It is internal so StageTimestampCollector can reach it.
     */
    internal val _attemptStartedAt = MutableStateFlow<Long?>(null)
    val attemptStartedAt: StateFlow<Long?> = _attemptStartedAt.asStateFlow()

    /**
     * Seeded once at construction, then recomputed by usbReceiver on every attach or detach
     * broadcast.
     */
    private val _usbKinds = MutableStateFlow(usbPhoneKinds(app))

    private val usbReceiver = object : BroadcastReceiver() {
        // Ignores which device the intent names and recomputes the whole set of USB phone kinds
        // from the current state.
        override fun onReceive(context: Context, intent: Intent) {
            _usbKinds.value = usbPhoneKinds(app)
        }
    }

    /**
     * Any emission from the five sources rebuilds HomeState. The default phone is recomputed each
     * time from the phone list and session.state.value. The seed value leaves the USB kinds
     * argument to HomeState's default.
     */
    val home: StateFlow<HomeState> = combine(
        link,
        phonesRepository.phones,
        phonesRepository.availability,
        _connectedSince,
        _usbKinds,
    ) { linkState, phones, availability, since, usb ->
        HomeState(linkState, phones, availability, defaultPhone(phones), since, usb)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        HomeState(LinkState.Idle, emptyList(), BluetoothAvailability.READY, null, null),
    )

    val health: StateFlow<List<PhoneHealth>> = session.health

    /**
     * Recomputed whenever health or home changes. It is null until the first combined value
     * arrives.
     */
    val usual: StateFlow<PhoneUsual?> =
        combine(session.health, home) { health, home -> usualPhone(health, home) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Re-read from stored preferences by setCarBrand. The other setters do not touch it.
     */
    private val _vehicle = MutableStateFlow(readVehicle())
    val vehicle: StateFlow<VehicleChoice> = _vehicle.asStateFlow()

    /**
     * Replaced with a fresh readDisplay result after every display setter and after
     * restoreSettings.
     */
    private val _display = MutableStateFlow(readDisplay())
    val display: StateFlow<DisplayPrefs> = _display.asStateFlow()

    /**
     * Usually rebuilt from storage by readConnection. connect and startSelf instead change only
     * autoConnectPaused in memory, and the next readConnection replaces that with the stored
     * value.
     */
    private val _connection = MutableStateFlow(readConnection())
    val connection: StateFlow<ConnectionPrefs> = _connection.asStateFlow()

    private val unifiedStore = UnifiedSettingsStore(app)

    /**
     * Loaded once at construction. refreshPhones reloads it to pick up changes made elsewhere, and
     * updateSettings is the path that both changes and saves it.
     */
    private val _unified = MutableStateFlow(unifiedStore.load())
    val unified: StateFlow<UnifiedSettings> = _unified.asStateFlow()

    /**
     * The cached probe result. Null means no report is cached yet, which makes init run the probe.
     */
    private val _stereoBluetooth = MutableStateFlow(ExternalBluetoothProbe.cached())
    val stereoBluetooth: StateFlow<StereoBluetoothReport?> = _stereoBluetooth.asStateFlow()

    /** True when the effective Bluetooth setup blocks wireless Android Auto (see [wirelessUnavailable]). */
    val wirelessUnavailable: StateFlow<Boolean> =
        combine(_stereoBluetooth, _connection) { stereo, connection ->
            wirelessUnavailable(stereo, connection)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Stays null until refreshNetwork first runs, from refreshPhones, updateSettings or
     * restoreSettings.
     */
    private val _network = MutableStateFlow<NetworkPreview?>(null)
    val network: StateFlow<NetworkPreview?> = _network.asStateFlow()

    /**
     * Computed once at construction and refreshed only by refreshPhones.
     */
    private val _permissionsNeeded = MutableStateFlow(missingPermissions().isNotEmpty())
    val permissionsNeeded: StateFlow<Boolean> = _permissionsNeeded.asStateFlow()

    val settingsFromCar = MutableStateFlow(false)

    init {
        // Root mode left on from an earlier run: runtime permissions are granted again off the
        // main thread. Unlike setRootMode, a failed grant is ignored here.
        if (preferences.rootMode) {
            viewModelScope.launch(Dispatchers.IO) {
                RootMode.grant(app, SetupPermissions.runtimePermissions())
            }
        }
        // The probe runs only when nothing is cached. The phone list is refreshed after the report
        // is stored in the flow.
        if (_stereoBluetooth.value == null) {
            viewModelScope.launch {
                _stereoBluetooth.value = withContext(Dispatchers.IO) { ExternalBluetoothProbe.await(app) }
                phonesRepository.refresh()
            }
        }
        // Paired with phonesRepository.stop in onCleared.
        phonesRepository.start()

        // Registration failure is swallowed. The USB kinds then keep their initial value for the
        // life of the view model.
        try {
            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            ContextCompat.registerReceiver(app, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (_: Throwable) {
        }

        // Records the last state per engine and remembers the phone once connected.
        viewModelScope.launch { session.state.collect(SessionLastCollector(this@CarLinkViewModel)) }
        // Connected and attempt times, both on the elapsedRealtime clock.
        viewModelScope.launch { link.collect(StageTimestampCollector(this@CarLinkViewModel)) }
    }

    /**
     * These four calls only forward to the session. Their outcome reaches the UI through
     * pendingSwitch and pendingChoice.
     */
    fun acceptSwitch() { session.acceptSwitch() }

    fun choosePhone(phone: PhoneOption) { session.choosePhone(phone) }

    fun dismissChoice() { session.dismissChoice() }

    fun declineSwitch() { session.declineSwitch() }

    /**
     * A brand chosen by the user wins over the detected one. The result is null when neither
     * exists.
     */
    fun carBrandName(): String? = (vehicle.value.brand ?: vehicle.value.detected)?.displayName

    /**
     * Runs on a background-priority thread and waits 5 seconds before reading the connection log.
     * If the log has no start event for the request's engine, it returns without remembering
     * anything. All errors are swallowed. The thread is returned so the caller can join it or
     * ignore it.
     */
    internal fun rememberPhone(request: SessionRequest): Thread =
        thread(name = "carlink-remember-phone") {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            Thread.sleep(5_000)
            try {
                val started = ConnectionLog.read(app)
                val event = GitHubIssueReport.lastStart(started, request.engine) ?: return@thread
                IssueReporter.rememberPhone(
                    app,
                    request.engine,
                    request.phoneName,
                    event.timeMillis,
                    started,
                )
            } catch (_: Throwable) {
            }
        }

    /**
     * Builds one diagnostic line of "; "-separated fields, for example "connection AUTOMATIC; ...;
     * root mode off; ...". A null result from VpnService.prepare means consent was already given.
     * If prepare throws, consent is reported as not granted.
     */
    fun reportSettings(): String {
        val settings = _unified.value
        val prefs = _connection.value
        val displayPrefs = _display.value
        val choice = _vehicle.value
        val overlay = Settings.canDrawOverlays(app)
        val vpn = try {
            VpnService.prepare(app) == null
        } catch (_: Throwable) {
            false
        }

        fun on(value: Boolean) = if (value) "on" else "off"

        // Same precedence as carBrandName. The profile is printed even when no brand is set.
        val brand = choice.brand ?: choice.detected
        return listOf(
            "connection ${settings.connectionMethod}",
            "picture ${settings.picture}",
            "Direct video output " + on(AirPlayPersistence.loadDirectVideoOutput(app)),
            "root mode " + on(prefs.rootMode),
            "Android Auto on this screen " + on(prefs.androidAutoOnScreen),
            "overlay " + (if (overlay) "granted" else "not granted"),
            "VPN consent " + (if (vpn) "granted" else "not granted"),
            "auto-connect USB " + on(prefs.autoConnectUsb) + ", Bluetooth " +
                on(prefs.autoConnectBluetooth) + ", on boot " + on(prefs.startOnBoot),
            "car " + (brand?.name ?: "not chosen") + " (" + choice.profile + ")",
            "UI profile ${displayPrefs.uiProfileMode}, scale ${displayPrefs.interfaceScale}",
        ).joinToString("; ")
    }

    /**
     * Returns the saved car hotspot and home Wi-Fi passwords, plus the system hotspot password
     * when it can be read. If that read throws, only the two saved passwords are returned.
     */
    fun savedSecrets(): List<String> {
        val settings = _unified.value
        val fixed = listOf(settings.carHotspot.password, settings.homeWifi.password)
        val systemHotspotPassword = try {
            WifiEnvironmentReader.read(app, _unified.value).systemHotspot?.password
        } catch (_: Throwable) {
            null
        }
        return fixed + listOfNotNull(systemHotspotPassword)
    }

    /**
     * Writes through Connection, then reads back both the stored brand and a fresh detection into
     * the vehicle flow.
     */
    fun setCarBrand(brand: CarBrand) {
        Connection.setCarBrand(app, brand)
        _vehicle.value = readVehicle()
    }

    private fun readVehicle(): VehicleChoice =
        VehicleChoice(brand = Connection.carBrand(app), detected = CarBrand.detect(app))

    /**
     * Reading this has a side effect. If a last phone address exists, any paired phone has a known
     * kind, or session health is non-empty, setup is marked done permanently and false is
     * returned. Early in construction home.value may still hold its empty seed list.
     */
    fun setupNeeded(): Boolean {
        if (uiPreferences.setupDone) return false

        val known = DeviceEnvironment.lastPhoneAddress(app) != null ||
            home.value.phones.any { it.kind != PhoneKind.UNKNOWN } ||
            session.health.value.isNotEmpty()

        if (known) uiPreferences.setupDone = true
        return !known
    }

    fun finishSetup() { uiPreferences.setupDone = true }

    /**
     * Unregistering is guarded because registration in init may have failed.
     */
    override fun onCleared() {
        phonesRepository.stop()
        try {
            app.unregisterReceiver(usbReceiver)
        } catch (_: Throwable) {
        }
    }

    fun connect(phone: PairedPhone) {
        // Clears the paused flag in the in-memory flow only. The stored preference is left
        // unchanged.
        _connection.value = _connection.value.copy(autoConnectPaused = false)
        // Stamped before calling the session, so the attempt timer starts even if connect fails at
        // once.
        _attemptStartedAt.value = SystemClock.elapsedRealtime()
        session.connect(phone.address, phone.kind, phone.name, Transport.WIRELESS)
    }

    /**
     * Same as connect.
     */
    fun switchTo(phone: PairedPhone) = connect(phone)

    /**
     * USB attempts carry no address or name. The session works with the phone kind alone.
     */
    fun connectUsb(kind: PhoneKind) {
        _attemptStartedAt.value = SystemClock.elapsedRealtime()
        session.connect(null, kind, null, Transport.USB)
    }

    /**
     * Has two paths. When the session is Blocked or Failed, the session retries its own last
     * request. Otherwise the attempt is rebuilt from the last link state: a USB link with a known
     * engine reconnects by USB with IPHONE for CarPlay and ANDROID otherwise, while a wireless
     * link reconnects to the phone whose name matches, or else to the default phone. With none of
     * these, nothing happens.
     */
    fun retry() {
        val state = session.state.value
        if (state is SessionState.Blocked || state is SessionState.Failed) {
            _attemptStartedAt.value = SystemClock.elapsedRealtime()
            session.retry()
            return
        }
        val prior = link.value
        val prior_phone = home.value.phones.firstOrNull { it.name == prior.phoneName }
            ?: home.value.defaultPhone
        when {
            prior.transport == Transport.USB && prior.engine != null ->
                connectUsb(if (prior.engine == Engine.CARPLAY) PhoneKind.IPHONE else PhoneKind.ANDROID)
            prior_phone != null -> connect(prior_phone)
            else -> {}
        }
    }

    /**
     * Re-reading from storage drops any in-memory autoConnectPaused change made by connect or
     * startSelf.
     */
    fun disconnect() {
        session.disconnect()
        _connection.value = readConnection()
    }

    /**
     * The saved flag reaches link only through its mapping on the next session state. The retry
     * produces that next state.
     */
    fun turnOnDirectVideo() {
        AirPlayPersistence.saveDirectVideoOutput(app, true)
        _attemptStartedAt.value = SystemClock.elapsedRealtime()
        session.retry()
    }

    /**
     * With no engine on the link there is nothing to return to. REORDER_TO_FRONT brings an
     * existing activity forward instead of stacking a new one.
     */
    fun returnToProjection() {
        val intent = when (link.value.engine) {
            Engine.CARPLAY -> Intent(app, CarPlayHostActivity::class.java)
            Engine.ANDROID_AUTO -> Intent(app, AapProjectionActivity::class.java)
            null -> return
        }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /**
     * Settings and connection prefs are reloaded before refreshNetwork, so the preview uses
     * current values. The car hotspot import only happens when the method is CAR_HOTSPOT, or
     * AUTOMATIC on a screen that looks like a car display.
     */
    fun refreshPhones() {
        val stored = unifiedStore.load()
        if (stored != _unified.value) _unified.value = stored
        _connection.value = readConnection()
        phonesRepository.refresh()
        _permissionsNeeded.value = missingPermissions().isNotEmpty()
        refreshNetwork()
        if (_unified.value.connectionMethod == ConnectionMethod.CAR_HOTSPOT ||
            (
                _unified.value.connectionMethod == ConnectionMethod.AUTOMATIC &&
                    UiProfileDetector.looksLikeCarDisplay(app)
                )
        ) {
            importCarHotspot()
        }
    }

    /**
     * The engine comes from the default phone's kind, or CarPlay when there is no phone. If the
     * saved car hotspot is not valid and the system reports a hotspot, the preview uses the system
     * one without saving it. The shown SSID is filled only when the best path is SAME_WIFI.
     */
    private fun refreshNetwork() {
        val phone = home.value.defaultPhone
        val engine = phone?.kind?.engine ?: Engine.CARPLAY
        val settings = _unified.value
        val radio = WifiEnvironmentReader.read(app, settings)
        val systemHotspot = radio.systemHotspot
        val imported = if (!settings.carHotspot.isValid() && systemHotspot != null) {
            settings.copy(carHotspot = systemHotspot)
        } else {
            settings
        }
        // Only the first candidate from WirelessPolicy is kept as the best path.
        val best = WirelessPolicy.candidates(
            WirelessPolicy.Inputs(engine, imported, radio, UiProfileDetector.looksLikeCarDisplay(app)),
        ).first()
        _network.value = NetworkPreview(
            path = best,
            ssid = if (best == WirelessPath.SAME_WIFI) radio.joinedSsid else null,
            joinedSsid = radio.joinedSsid,
            savedSameWifi = settings.homeWifi.ssid,
            savedHotspot = imported.carHotspot.ssid,
            method = settings.connectionMethod,
        )
    }

    /**
     * Goes through updateSettings, so the home Wi-Fi entry may still be adjusted by matchedTo
     * before it is saved.
     */
    fun saveSameWifi(ssid: String, password: String) {
        updateSettings { it.copy(homeWifi = WifiDetails(ssid, password)) }
    }

    /**
     * Reads the system hotspot on the IO dispatcher. If one is found, it replaces the saved car
     * hotspot even when a valid one was already stored. A null read changes nothing.
     */
    private fun importCarHotspot() {
        if (carHotspotImported) return
        carHotspotImported = true
        viewModelScope.launch {
            val details = withContext(Dispatchers.IO) {
                WifiEnvironmentReader.read(app, _unified.value).systemHotspot
            } ?: return@launch
            updateSettings { it.copy(carHotspot = details) }
        }
    }

    /**
     * Both readers run on the IO dispatcher and must be called from a coroutine.
     */
    suspend fun readCarHotspot(): WifiDetails? = withContext(Dispatchers.IO) {
        SystemWifi.readHotspot(app, true)
    }

    suspend fun readSavedWifiPassword(ssid: String): String? = withContext(Dispatchers.IO) {
        SystemWifi.readSavedPassword(ssid)
    }

    /**
     * The settings are saved first. An empty SSID stops there, so the system hotspot is not
     * written. A null write result shows no toast. Otherwise the toast reports whether the write
     * was applied.
     */
    fun saveCarHotspot(details: WifiDetails) {
        updateSettings { it.copy(carHotspot = details) }
        if (details.ssid.isEmpty()) return
        viewModelScope.launch {
            val applied = withContext(Dispatchers.IO) { SystemWifi.writeHotspot(app, details) } ?: return@launch
            Toast.makeText(
                app,
                if (applied == SystemWifi.Write.APPLIED) R.string.carlink_settings_hotspot_applied
                else R.string.carlink_settings_hotspot_not_applied,
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    fun saveCarHotspot(ssid: String, password: String) {
        saveCarHotspot(WifiDetails(ssid, password))
    }

    /**
     * The homeWifi entry is passed through matchedTo with the SSID from the last network preview,
     * which is null before any preview exists. An unchanged result returns early, with no save, no
     * audio flag change and no session notification. _unified is set before refreshNetwork because
     * that method reads it.
     */
    fun updateSettings(change: (UnifiedSettings) -> UnifiedSettings) {
        val updated = change(_unified.value).let { body ->
            body.copy(
                homeWifi = body.homeWifi.matchedTo(_network.value?.joinedSsid),
            )
        }
        if (updated == _unified.value) return
        _unified.value = updated
        unifiedStore.save(updated)
        // Copies the ducking setting into HostAudio on every saved change, not just when that
        // field changes.
        HostAudio.duckMediaForPrompts = updated.duckMusicForDirections
        refreshNetwork()
        session.onSettingsChanged()
    }

    /**
     * Lists the runtime permissions from SetupPermissions that this app has not been granted. An
     * empty list means none are missing.
     */
    fun missingPermissions(): List<String> =
        SetupPermissions.runtimePermissions().filter {
            app.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }

    /**
     * Maps a problem to the settings screen that can fix it. From Android Q the Wi-Fi problems
     * open the Wi-Fi panel instead of the full settings. The head unit server problems target an
     * activity inside the Android Auto package. Any other problem returns null.
     */
    fun fixIntent(problem: LinkProblem): Intent? = when (problem) {
        LinkProblem.BLUETOOTH_OFF -> Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        LinkProblem.WIFI_OFF, LinkProblem.SAME_WIFI_NOT_JOINED ->
            Intent(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Settings.Panel.ACTION_WIFI
                else Settings.ACTION_WIFI_SETTINGS,
            )
        LinkProblem.LOCATION_OFF -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        LinkProblem.CAR_HOTSPOT_OFF -> Intent("android.settings.TETHER_SETTINGS")
        LinkProblem.OVERLAY -> SystemScreens.overlaySettingsIntent(app)
        LinkProblem.HEAD_UNIT_SERVER_OFF, LinkProblem.HEAD_UNIT_SERVER_STUCK ->
            Intent()
                .setClassName(
                    ANDROID_AUTO_PACKAGE,
                    "com.google.android.projection.gearhead.companion.settings.DefaultSettingsActivity",
                )
        else -> null
    }

    /**
     * Problems without an intent do nothing. If launching the intent throws, there are fallbacks
     * only for CAR_HOTSPOT_OFF (the wireless settings) and the head unit server problems (the
     * Android Auto app details page).
     */
    fun fix(problem: LinkProblem) {
        when (problem) {
            LinkProblem.OVERLAY -> SystemScreens.openOverlaySettings(app)
            LinkProblem.PHONE_REFUSED_WIFI, LinkProblem.PHONE_NEVER_REACHED_CAR -> {
                // The method switches to Wi-Fi Direct before retrying, so the session has already
                // received onSettingsChanged when the retry starts.
                updateSettings { it.copy(connectionMethod = ConnectionMethod.WIFI_DIRECT) }
                retry()
            }
            else -> {
                fixIntent(problem)?.let { intent ->
                    val failed = try {
                        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        false
                    } catch (_: Throwable) {
                        true
                    }
                    if (failed) {
                        if (problem == LinkProblem.CAR_HOTSPOT_OFF) {
                            try {
                                app.startActivity(
                                    Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            } catch (_: Throwable) {
                            }
                        }
                        if (problem == LinkProblem.HEAD_UNIT_SERVER_OFF ||
                            problem == LinkProblem.HEAD_UNIT_SERVER_STUCK
                        ) {
                            try {
                                app.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:$ANDROID_AUTO_PACKAGE"),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            } catch (_: Throwable) {
                            }
                        }
                    }
                }
            }
        }
    }

    fun recheckAfterFix() {
        // Retries only from the FAILED stage. Any other stage is left alone.
        if (link.value.stage == LinkStage.FAILED) retry()
    }

    fun setPhoneKind(phone: PairedPhone, kind: PhoneKind) {
        phonesRepository.setKind(phone.address, kind)
    }

    /**
     * Unlike connect and connectUsb, this does not stamp the attempt time. It leaves the transport
     * to the session's default.
     */
    fun connectNew(kind: PhoneKind) {
        session.connect(null, kind, null)
    }

    fun forgetPhone(phone: PairedPhone) {
        // When the repository reports that it could not forget the phone, the Bluetooth settings
        // screen is opened instead.
        if (!phonesRepository.forget(phone.address)) openBluetoothSettings()
    }

    /**
     * Disconnects only when the active session's phone name matches the phone being forgotten. The
     * Wi-Fi Direct group is reset only when no session is active, on its own thread with errors
     * ignored. The Bluetooth settings screen always opens at the end.
     */
    fun forgetAndRepair(phone: PairedPhone) {
        val active = link.value
        val busy = active.isActive
        if (busy && active.phoneName == phone.name) session.disconnect()
        session.forgetPhone(phone.address)
        phonesRepository.forget(phone.address)
        if (!busy) {
            thread(name = "carlink-repair-p2p") {
                try {
                    WifiDirectReset.removeGroup(app)
                } catch (_: Throwable) {
                }
            }
        }
        EventLog.add(
            "CarLink",
            "forget and re-pair: " + phone.kind + " phone forgotten",
        )
        openBluetoothSettings()
    }

    fun setThemeMode(mode: ThemeMode) {
        // Each display setter writes one field, then rebuilds the whole DisplayPrefs, which also
        // recomputes autoLite.
        uiPreferences.themeMode = mode
        _display.value = readDisplay()
    }

    fun setUiProfileMode(mode: UiProfileMode) {
        uiPreferences.uiProfileMode = mode
        _display.value = readDisplay()
    }

    fun setInterfaceScale(scale: Float) {
        uiPreferences.interfaceScale = scale
        _display.value = readDisplay()
    }

    fun setRenderingMode(mode: RenderingMode) {
        uiPreferences.renderingMode = mode
        _display.value = readDisplay()
    }

    fun setAutoConnectUsb(on: Boolean) {
        preferences.autoConnectUsb = on
        _connection.value = readConnection()
    }

    fun setAutoConnectBluetooth(on: Boolean) {
        preferences.autoConnectBluetooth = on
        _connection.value = readConnection()
    }

    fun setStartOnBoot(on: Boolean) {
        preferences.startOnBoot = on
        _connection.value = readConnection()
    }

    /**
     * Unlike connect and startSelf, this writes the stored flag, so the change survives later
     * readConnection calls.
     */
    fun resumeAutoConnect() {
        preferences.autoConnectPaused = false
        _connection.value = readConnection()
    }

    fun setWirelessOnExternalBluetooth(on: Boolean) {
        preferences.wirelessOnExternalBluetooth = on
        _connection.value = readConnection()
        // Refreshes the phone list after the Bluetooth source changes. The same applies in
        // setUseAndroidBluetooth.
        phonesRepository.refresh()
        EventLog.add(
            "CarLink",
            "Wireless through the stereo's Bluetooth module (experimental): ${if (on) "on" else "off"}",
        )
    }

    fun setUseAndroidBluetooth(on: Boolean) {
        preferences.useAndroidBluetooth = on
        _connection.value = readConnection()
        phonesRepository.refresh()
        EventLog.add(
            "CarLink",
            "Bluetooth: " + (if (on) "this screen's own" else "the stereo's module"),
        )
    }

    fun setAutoCarHotspot(on: Boolean) {
        preferences.autoCarHotspot = on
        _connection.value = readConnection()
        // Turning this on without permission to write system settings opens that permission screen
        // for this package. Failures to open it are ignored.
        if (on && !Settings.System.canWrite(app)) {
            try {
                app.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:${app.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Throwable) {
            }
        }
    }

    fun setRootMode(on: Boolean) {
        preferences.rootMode = on
        _connection.value = readConnection()
        // Turning root mode off calls projecting(false) on a plain thread and returns at once.
        if (!on) {
            thread { RootMode.projecting(false) }
            return
        }
        viewModelScope.launch {
            val ready = withContext(Dispatchers.IO) {
                RootMode.grant(app, SetupPermissions.runtimePermissions())
            }
            // A failed grant rolls back both the stored flag and the flow, so the switch shows as
            // on only while the grant is running.
            if (!ready) {
                preferences.rootMode = false
                _connection.value = readConnection()
                Toast.makeText(app, R.string.carlink_settings_root_unavailable, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun restoreSettings(backup: SettingsBackup.Backup) {
        // Preferences are applied first, and the brand goes through setCarBrand so the vehicle
        // flow updates. Then every mirrored flow is reloaded before the switcher, the network
        // preview and the session are told.
        SettingsBackup.applyPreferences(app, backup)
        backup.carBrand?.let(::setCarBrand)
        _unified.value = unifiedStore.load()
        _display.value = readDisplay()
        _connection.value = readConnection()
        SwitcherController.onSettingChanged()
        refreshNetwork()
        session.onSettingsChanged()
        EventLog.add(
            "CarLink",
            "settings restored from a backup (${backup.count} values)",
        )
    }

    fun setFloatingSwitcher(on: Boolean) {
        // The switcher flag lives in uiPreferences but is exposed in ConnectionPrefs, so the
        // connection flow is re-read.
        uiPreferences.floatingSwitcher = on
        _connection.value = readConnection()
        SwitcherController.onSettingChanged()
    }

    fun openBluetoothSettings() =
        start(Intent("android.settings.BLUETOOTH_SETTINGS"))

    fun openAppSettings() = start(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", app.packageName, null),
        ),
    )

    /**
     * Adds NEW_TASK because the application context starts the activity. Failures to start are
     * swallowed.
     */
    private fun start(intent: Intent) = try {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {
    }

    /**
     * Only phones with a known kind are considered, in this order: the active session's address
     * (case-insensitive), the last phone address, the first connected phone, then the first phone.
     * For example, with A unknown and connected and B Android and not connected, and no session or
     * last address, the result is B.
     */
    private fun defaultPhone(phones: List<PairedPhone>): PairedPhone? {
        val known = phones.filter { it.kind != PhoneKind.UNKNOWN }
        val current = (session.state.value as? SessionState.Active)?.request?.phoneAddress

        fun byAddress(address: String?): PairedPhone? =
            address?.let { wanted -> known.firstOrNull { it.address.equals(wanted, ignoreCase = true) } }

        return byAddress(current)
            ?: byAddress(DeviceEnvironment.lastPhoneAddress(app))
            ?: known.firstOrNull { it.connected }
            ?: known.firstOrNull()
    }

    private fun readDisplay() = DisplayPrefs(
        themeMode = uiPreferences.themeMode,
        uiProfileMode = uiPreferences.uiProfileMode,
        interfaceScale = uiPreferences.interfaceScale,
        renderingMode = uiPreferences.renderingMode,
        autoLite = RenderingPolicy.autoIsLite(app),
    )

    /**
     * Android Auto counts as installed when getPackageInfo does not throw. It can run the car side
     * when the package has an activity for the START_DUPLEX action. Any failure in either check
     * counts as false.
     */
    private fun readConnection(): ConnectionPrefs {
        val autoUsb = preferences.autoConnectUsb
        val autoBt = preferences.autoConnectBluetooth
        val startOnBoot = preferences.startOnBoot
        val paused = preferences.autoConnectPaused
        val floatingSwitcher = uiPreferences.floatingSwitcher
        val wirelessOnExternalBluetooth = preferences.wirelessOnExternalBluetooth
        val useAndroidBluetooth = preferences.useAndroidBluetooth
        val rootMode = preferences.rootMode
        val autoCarHotspot = preferences.autoCarHotspot
        val androidAutoOnScreen = preferences.androidAutoOnScreen
        val androidAutoInstalled = try {
            app.packageManager.getPackageInfo(ANDROID_AUTO_PACKAGE, 0)
            true
        } catch (_: Throwable) {
            false
        }
        val duplexHost = try {
            app.packageManager.queryIntentActivities(
                Intent("com.google.android.gms.carsetup.START_DUPLEX")
                    .setPackage(ANDROID_AUTO_PACKAGE),
                0,
            ).isNotEmpty()
        } catch (_: Throwable) {
            false
        }
        return ConnectionPrefs(
            autoConnectUsb = autoUsb,
            autoConnectBluetooth = autoBt,
            startOnBoot = startOnBoot,
            autoConnectPaused = paused,
            floatingSwitcher = floatingSwitcher,
            wirelessOnExternalBluetooth = wirelessOnExternalBluetooth,
            useAndroidBluetooth = useAndroidBluetooth,
            rootMode = rootMode,
            autoCarHotspot = autoCarHotspot,
            androidAutoOnScreen = androidAutoOnScreen,
            androidAutoInstalled = androidAutoInstalled,
            androidAutoCanRunCar = duplexHost,
        )
    }

    fun setAndroidAutoOnScreen(on: Boolean) {
        preferences.androidAutoOnScreen = on
        _connection.value = readConnection()
        EventLog.add(
            "CarLink",
            "Android Auto on this screen (experimental): ${if (on) "on" else "off"}",
        )
    }

    fun startSelf() {
        // Like connect, this clears the pause only in memory and stamps the attempt time before
        // calling the session.
        _connection.value = _connection.value.copy(autoConnectPaused = false)
        _attemptStartedAt.value = SystemClock.elapsedRealtime()
        session.startSelf()
    }

    private companion object {
        /**
         * Used by fixIntent, the fallback in fix, and readConnection.
         */
        const val ANDROID_AUTO_PACKAGE = "com.google.android.projection.gearhead"
    }
}
