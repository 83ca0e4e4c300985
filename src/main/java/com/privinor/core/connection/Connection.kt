/*
 * Serves as the single shared entry point between app events and one lazily built session manager.
 * It feeds that manager Bluetooth, Wi-Fi and location changes, along with home, car-start and
 * phone events, the latter only after the external Bluetooth probe has settled. When a session is
 * planned, the manager calls back through applySession into writeSession. That step reloads stored
 * settings, fills in the system hotspot, picks picture settings and writes either CarPlay or
 * Android Auto settings. CarPlay preflight findings are translated into shared Problem values, and
 * prewarm separately wakes the Android Auto engine process on a background thread.
 */
package com.privinor.core.connection

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.evtavan.openheadunit.connection.blink.BlinkRefusal
import com.evtavan.openheadunit.connection.blink.StockCarLink
import com.privinor.core.connection.aa.AaSessionSettings
import com.privinor.core.core.Engine
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.ExternalBluetoothProbe
import com.privinor.core.detect.KnownPhones
import com.privinor.core.detect.PairingLoss
import com.privinor.core.diagnostics.EventLog
import com.privinor.core.engine.AndroidAutoSettings
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.CarBrandStore
import com.privinor.core.settings.CarLinkPreferences
import com.privinor.core.settings.Picture
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.UnifiedSettingsStore
import com.privinor.core.settings.VehicleProfile
import com.privinor.core.settings.WifiEnvironment
import com.privinor.core.settings.WifiEnvironmentReader
import com.privinor.core.settings.WirelessPath
import com.privinor.core.settings.isValid
import com.evvelin.xcertplay.transport.ModuleIap2Route
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object Connection {

    private const val TAG = "CarLink-Connection"

    /**
     * Upper bound on the Bluetooth wait after a car start; with one check per second that is about
     * sixteen checks before giving up.
     */
    private const val CAR_START_BLUETOOTH_WAIT_MILLIS = 15_000L

    /**
     * Read and written only inside runnables on the main looper, so it needs no locking. While
     * true, further car-start events are dropped.
     */
    private var checkingCarStart = false

    /**
     * Volatile so the double-checked locking in get sees a fully built manager from any thread.
     */
    @Volatile
    private var instance: SessionManager? = null

    /**
     * Double-checked locking: only the first caller builds the manager and registers the radio
     * receivers, so the receivers are registered once per process. The application context is used
     * so no activity is held.
     */
    fun get(context: Context): SessionManager =
        instance ?: synchronized(this) {
            instance ?: create(context.applicationContext).also {
                instance = it
                watchRadios(context.applicationContext, it)
            }
        }

    /**
     * Reacts to radios coming on: Bluetooth turning on reports Bluetooth ready, Wi-Fi or
     * location turning on reports changed settings to the session manager.
     */
    private fun watchRadios(app: Context, sessions: SessionManager) {
        val changed = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A sticky broadcast replayed at registration reports the current state rather
                // than a change, so it is ignored.
                if (isInitialStickyBroadcast) return
                // True only for a transition to on or enabled. Radios turning off, or unknown
                // states read as -1, report nothing.
                val restored = when (intent.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED ->
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) ==
                            BluetoothAdapter.STATE_ON
                    // The broadcast state is confirmed against the WifiManager's live value before
                    // it counts.
                    WifiManager.WIFI_STATE_CHANGED_ACTION ->
                        intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) ==
                            WifiManager.WIFI_STATE_ENABLED &&
                            app.getSystemService(WifiManager::class.java)?.isWifiEnabled == true
                    // The mode-changed broadcast carries no state here, so the current location
                    // setting is read instead.
                    LocationManager.MODE_CHANGED_ACTION ->
                        app.getSystemService(LocationManager::class.java)
                            ?.let { LocationManagerCompat.isLocationEnabled(it) } == true
                    else -> false
                }
                if (!restored) return
                // Bluetooth coming on reports readiness; Wi-Fi or location coming on asks the
                // manager to re-evaluate settings.
                if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    sessions.onBluetoothReady()
                } else {
                    sessions.onSettingsChanged()
                }
            }
        }
        val radios = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        }
        // The same receiver instance serves both registrations. The Bluetooth and Wi-Fi filter is
        // registered exported, the location filter not exported.
        ContextCompat.registerReceiver(app, changed, radios, ContextCompat.RECEIVER_EXPORTED)
        ContextCompat.registerReceiver(
            app, changed, IntentFilter(LocationManager.MODE_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * Allows at most one prewarm thread at a time; it is reset in finally, so a later call can
     * prewarm again.
     */
    private val prewarming = AtomicBoolean(false)
    /**
     * Makes the skip message appear at most once per process, however often prewarm is skipped.
     */
    private val prewarmSkipLogged = AtomicBoolean(false)

    /**
     * Wake the Android Auto engine process ahead of time, on a background thread, when the
     * prewarm policy allows it for this device and the remembered phones.
     */
    fun prewarm(context: Context) {
        val app = context.applicationContext
        if (!prewarming.compareAndSet(false, true)) return
        Thread({
            try {
                // A failure reading the known phones is treated as no phones remembered.
                val remembered = runCatching { KnownPhones(app).all().values }
                    .getOrDefault(emptyList())
                if (!EnginePrewarmPolicy.shouldPrewarm(
                        DeviceCapabilities.signals(app), remembered,
                    )
                ) {
                    logPrewarmSkipped()
                    return@Thread
                }
                val started = SystemClock.uptimeMillis()
                // Reading a setting is what wakes the process; the result is discarded and any
                // failure ignored.
                runCatching { AndroidAutoSettings.read(app, listOf("wifi-connection-mode")) }
                val elapsed = SystemClock.uptimeMillis() - started
                // Only slow warm-ups are logged: 450 ms is logged, 120 ms is not.
                if (elapsed > 300) {
                    EventLog.add("CarLink", "Android Auto engine process warmed in $elapsed ms")
                }
            } finally {
                // Runs on the early return for a skipped prewarm too, so the flag never stays set.
                prewarming.set(false)
            }
        }, "carlink-prewarm").start()
    }

    private fun logPrewarmSkipped() {
        if (prewarmSkipLogged.compareAndSet(false, true)) {
            EventLog.add(
                "CarLink",
                "Android Auto engine not prewarmed: no Android phone known (it starts when one connects)",
            )
        }
    }

    /**
     * Home is showing. Once the Bluetooth probe has settled, tell the session manager
     * whether the adapter is up and which known phones can be offered.
     */
    fun onHomeShown(context: Context) {
        val app = context.applicationContext
        afterProbe(app) { homeShown(app) }
    }

    /**
     * The car started. Waits up to [CAR_START_BLUETOOTH_WAIT_MILLIS] for Bluetooth to come
     * on, checking once a second, then reports the start and refreshes home.
     */
    fun onCarStarted(context: Context) {
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        // Posting to the main looper serializes every access to checkingCarStart.
        main.post {
            if (checkingCarStart) return@post
            checkingCarStart = true
            // For example, a start at uptime 100000 gives a deadline of 115000, with checks at 0,
            // 1, 2… seconds after.
            val deadline = SystemClock.uptimeMillis() + CAR_START_BLUETOOTH_WAIT_MILLIS
            // lateinit lets the runnable refer to itself so it can repost itself.
            lateinit var check: Runnable
            check = Runnable {
                // Any failure reading the adapter counts as Bluetooth not ready.
                val bluetoothReady = runCatching {
                    app.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
                }.getOrDefault(false)
                // Once the deadline passes, the start is reported even with Bluetooth still off.
                if (bluetoothReady || SystemClock.uptimeMillis() >= deadline) {
                    afterProbe(app) {
                        // The flag is cleared only when the callback runs, so car starts that
                        // arrive during the probe wait are dropped as well.
                        checkingCarStart = false
                        get(app).onCarStarted(Build.PRODUCT == "g7ph_t22_int")
                        homeShown(app)
                    }
                } else {
                    main.postDelayed(check, 1_000)
                }
            }
            check.run()
        }
    }

    fun onBluetoothPhone(context: Context, address: String, kind: PhoneKind, name: String?) {
        val app = context.applicationContext
        afterProbe(app) { get(app).onBluetoothPhone(address, kind, name) }
    }

    /**
     * Runs [then] once [ExternalBluetoothProbe] has settled: at once when it already has,
     * otherwise after waiting for it on a background thread, and then on the main thread.
     */
    private fun afterProbe(app: Context, then: () -> Unit) {
        // When the probe has already settled, then runs synchronously on the caller's thread, not
        // necessarily the main thread.
        if (ExternalBluetoothProbe.settled()) {
            then()
            return
        }
        Thread({
            // A failing or throwing await still lets then run.
            runCatching { ExternalBluetoothProbe.await(app) }
            Handler(Looper.getMainLooper()).post(then)
        }, "carlink-home-probe").start()
    }

    private fun homeShown(app: Context) {
        val adapterOn = runCatching {
            app.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled
        }.getOrNull()
        // A null or false adapter state reports nothing here; readiness then arrives through the
        // Bluetooth broadcast.
        if (adapterOn == true) get(app).onBluetoothReady()

        val known = KnownPhones(app)
        // Bonded addresses are normalized so they match KnownPhones keys. Any failure yields an
        // empty map, so no phone counts as paired.
        val paired = runCatching {
            app.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices
                ?.associate { KnownPhones.normalize(it.address) to it.name }
        }.getOrNull().orEmpty()
        // When the stereo's module carries Bluetooth every known phone is offered;
        // otherwise only the phones bonded with this adapter.
        val viaModule = DeviceEnvironment.moduleCarriesBluetooth(app)
        // Example: known phones A (bonded) and B (not bonded). Without the module only A is
        // offered; with it both are, B named from KnownPhones and not present. Present needs both
        // a bond and a live link.
        val options = known.all()
            .filterKeys { viaModule || it in paired }
            .map { (address, kind) ->
                PhoneOption(
                    address, paired[address] ?: known.nameOf(address), kind,
                    present = address in paired && BluetoothWarmup.linked(app, address),
                )
            }
        get(app).onHomeShown(options, DeviceEnvironment.lastPhoneAddress(app))
    }

    fun vehicleProfile(context: Context): VehicleProfile = CarBrandStore(context).profile()

    fun carBrand(context: Context): CarBrand? = CarBrandStore(context).chosen()

    /**
     * Store the car the user picked and, when that changed the stored brand, install its
     * profile into the CarPlay adapter.
     */
    fun setCarBrand(context: Context, brand: CarBrand) {
        val app = context.applicationContext
        // Re-picking the brand already stored skips reinstalling the profile.
        if (CarBrandStore(app).set(brand)) CarPlayAdapter.install(app, brand.profile)
    }

    /**
     * Set the profile directly, for callers that have one rather than a brand. Keeps the
     * chosen brand when it already has this profile. Prefer [setCarBrand].
     */
    @Deprecated(
        "Choose a car brand; its profile follows from it.",
        ReplaceWith("Connection.setCarBrand(context, brand)"),
    )
    fun setVehicleProfile(context: Context, profile: VehicleProfile) {
        val current = carBrand(context)
        // Keeps the current brand when it already has this profile, so a brand sharing a profile
        // with another is not swapped out.
        val brand = if (current?.profile == profile) current else CarBrand.fromProfile(profile)
        setCarBrand(context, brand)
    }

    /**
     * Called once under get's lock. The Android Auto adapter gets a lambda, so it reads the
     * profile on each use. Preflight reloads stored settings on every check.
     */
    private fun create(app: Context): SessionManager {
        val settingsStore = UnifiedSettingsStore(app)
        val adapters = mapOf(
            Engine.CARPLAY to CarPlayAdapter(app),
            Engine.ANDROID_AUTO to AndroidAutoAdapter(app, { vehicleProfile(app) }),
        )
        val environment = DeviceEnvironment(app) { request, path ->
            enginePreflight(app, settingsStore.load(), request, path)
        }
        // Watching for lost pairings starts together with the manager, once per process.
        PairingLoss.watch(app)
        return SessionManager(
            adapters = adapters,
            environment = environment,
            applySettings = { plan -> applySession(app, plan) },
            worker = Executors.newSingleThreadExecutor { Thread(it, "carlink-session") },
            main = Handler(Looper.getMainLooper()),
            profiles = ConnectionProfiles.sharedPreferences(app),
        )
    }

    /**
     * The settings a session actually uses: when no valid car hotspot was entered, the
     * system hotspot stands in for it. A valid car hotspot the user entered always wins.
     */
    fun effectiveSettings(settings: UnifiedSettings, wifi: WifiEnvironment): UnifiedSettings {
        // Example: a valid car hotspot returns settings unchanged. An invalid one with a system
        // hotspot is replaced by that hotspot. An invalid one with no system hotspot is returned
        // as is.
        if (settings.carHotspot.isValid() || wifi.systemHotspot == null) return settings
        return settings.copy(carHotspot = wifi.systemHotspot)
    }

    private fun applySession(app: Context, plan: SessionPlan) {
        val started = SystemClock.uptimeMillis()
        // The timing is logged even when writing throws; the exception still propagates to the
        // caller.
        try {
            writeSession(app, plan)
        } finally {
            EventLog.add("CarLink", "${plan.engine} settings written in ${SystemClock.uptimeMillis() - started} ms")
        }
    }

    /** Why the stock CarLink client is in the way of the module, or null when it is not. */
    private fun stockCarLinkRefusal(app: Context): String? =
        when (StockCarLink.state(app.packageManager)) {
            // An enabled stock client and a persistently disabled one give different refusal
            // messages; every other state gives none.
            StockCarLink.State.ENABLED -> BlinkRefusal.STOCK_CLIENT_ENABLED.message
            StockCarLink.State.DISABLED_PERSISTENT -> BlinkRefusal.STOCK_CLIENT_RUNNING.message
            else -> null
        }

    private fun writeSession(app: Context, plan: SessionPlan) {
        // Settings are reloaded from the store at write time rather than taken from the plan.
        val stored = UnifiedSettingsStore(app).load()
        val wifi = WifiEnvironmentReader.read(app, stored)
        val settings = effectiveSettings(stored, wifi)
        val profile = vehicleProfile(app)
        // Both engines receive the same picture choice after it passes through CarPlayHevcMemory.
        val picture = CarPlayHevcMemory(app).apply(automaticPicture(app, settings))
        when (plan.engine) {
            Engine.CARPLAY -> {
                // Only a wireless session goes through the stereo's module.
                val route = DeviceEnvironment.moduleCarPlayKind(
                    DeviceEnvironment.effectiveStereo(app),
                    CarLinkPreferences(app).wirelessOnExternalBluetooth,
                ).takeIf { plan.transport == Transport.WIRELESS }
                // ModuleIap2Route is shared state set on every CarPlay write. A wired session
                // turns it off, and kind keeps its previous value when there is no route.
                ModuleIap2Route.enabled = route != null
                route?.let { ModuleIap2Route.kind = it }
                // A refusal is only considered for the FYT_RF_SERIAL route; every other route
                // clears it.
                ModuleIap2Route.refusal =
                    if (route == ModuleIap2Route.Kind.FYT_RF_SERIAL) {
                        stockCarLinkRefusal(app)
                    } else {
                        null
                    }
                route?.let {
                    EventLog.add(
                        "CarLink",
                        "CarPlay Bluetooth through the stereo's module: $it (experimental)" +
                            (ModuleIap2Route.refusal?.let { refusal -> "; refused: $refusal" } ?: ""),
                    )
                }
                // Location permission is checked at write time, so a grant made after preflight
                // still counts.
                CarPlaySettingsPolicy.apply(
                    app,
                    CarPlaySettingsPolicy.map(
                        settings, plan.path, profile,
                        fineLocationGranted = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED,
                        brandName = CarLinkCore.config.accessoryName,
                        picture = picture,
                        audioStreams = QzdHeadUnit.audioStreams(app),
                    ),
                )
            }
            Engine.ANDROID_AUTO -> {
                // The module route is worked out and passed on whatever the transport; only the
                // log line is limited to wireless.
                val aaRoute = DeviceEnvironment.moduleRoute(
                    DeviceEnvironment.effectiveStereo(app),
                    CarLinkPreferences(app).wirelessOnExternalBluetooth,
                )
                if (aaRoute != null && plan.transport == Transport.WIRELESS) {
                    EventLog.add(
                        "CarLink",
                        "Android Auto Bluetooth through the stereo's module: $aaRoute (experimental)",
                    )
                }
                val result = AaSessionSettings.values(settings, plan.transport, plan.path, profile,
                    CarLinkCore.config.accessoryName,
                    app.resources.displayMetrics.densityDpi,
                    wifi, picture,
                    moduleRoute = aaRoute,
                    bydHeadUnit = VehicleProfile.detect(app) == VehicleProfile.BYD_DILINK,
                    // Whether the head unit reports its lights' day/night state.
                    stereoLights = HeadUnitSignals.lightsNight(app) != null,
                    audioStreams = QzdHeadUnit.audioStreams(app),
                    jaecooCluster = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        runCatching {
                            app.packageManager.getApplicationInfo(
                                "com.desaysv.ivi.vds.carlan", 0,
                            )
                        }.isSuccess
                    } else {
                        false
                    },
                )
                // A reported problem is only logged as a warning; the settings are still applied.
                result.problem?.let { Log.w(TAG, "Android Auto settings: $it") }
                AaSessionSettings.apply(app, result)
            }
        }
    }

    /**
     * The picture for a session: the engine's defaults unless Automatic is chosen, then
     * what the device's capabilities allow, adjusted by a stereo quirk profile if one applies.
     */
    private fun automaticPicture(app: Context, settings: UnifiedSettings): PictureChoice {
        // Any choice other than Automatic skips measuring and quirks entirely.
        if (settings.picture != Picture.AUTOMATIC) return PicturePolicy.ENGINE_DEFAULTS
        // A failed measurement falls back to the engine's own defaults.
        val measured = runCatching { PicturePolicy.choose(DeviceCapabilities.read(app)) }
            .getOrDefault(PicturePolicy.ENGINE_DEFAULTS)
        EventLog.add("CarLink", "Automatic picture: ${measured.summary}")
        var choice = measured
        // The quirk adjusts the measured choice, so it is applied after measuring and logged with
        // its evidence.
        val quirk = StereoQuirks.current()
        if (quirk != null) {
            choice = quirk.apply(choice)
            EventLog.add("CarLink", "Stereo quirk profile ${quirk.id}: ${quirk.describe()} (${quirk.evidence})")
        }
        return choice
    }

    /**
     * Only CarPlay has preflight checks; Android Auto gets an empty list, meaning no problems.
     */
    private fun enginePreflight(
        app: Context, settings: UnifiedSettings, request: SessionRequest, path: WirelessPath?,
    ): List<Problem> = when (request.engine) {
        Engine.CARPLAY -> {
            // A plan of the same shape as the real session is built, so preflight checks exactly
            // what would run.
            val plan = SessionPlan(request.engine, request.transport, path, request.phoneAddress, request.phoneName,
                usbAttach = request.usbAttach)
            // Each CarPlay finding maps to one Problem; several can share one, such as the three
            // network mismatches that all become SAME_WIFI_NOT_JOINED.
            CarPlayPreflight.check(app, plan, settings).map {
                when (it) {
                    CarPlayProblem.AuthenticationMissing -> Problem.CARPLAY_AUTH_MISSING
                    CarPlayProblem.VpnConsentNeeded -> Problem.VPN_CONSENT
                    is CarPlayProblem.PermissionsMissing -> Problem.PERMISSIONS
                    CarPlayProblem.BluetoothOff -> Problem.BLUETOOTH_OFF
                    CarPlayProblem.NoIphoneSelected -> Problem.NO_IPHONE_SELECTED
                    is CarPlayProblem.IphoneNotBonded -> Problem.PHONE_NOT_PAIRED
                    CarPlayProblem.WifiOff -> Problem.WIFI_OFF
                    // An unreadable network name points at what is missing to read it.
                    is CarPlayProblem.SameWifiNameUnreadable ->
                        when {
                            // Location off is tested before the missing permission, so when both
                            // apply the user is shown LOCATION_OFF first.
                            it.needsLocationOn -> Problem.LOCATION_OFF
                            it.needsLocationPermission -> Problem.PERMISSIONS
                            else -> Problem.SAME_WIFI_NOT_JOINED
                        }
                    CarPlayProblem.SameWifiDetailsMissing -> Problem.SAME_WIFI_DETAILS
                    CarPlayProblem.SameWifiNotConnected,
                    CarPlayProblem.SameWifiMultipleNetworks,
                    is CarPlayProblem.SameWifiDifferentNetwork -> Problem.SAME_WIFI_NOT_JOINED
                    CarPlayProblem.CarHotspotDetailsMissing -> Problem.CAR_HOTSPOT_DETAILS
                    CarPlayProblem.CarHotspotOff -> Problem.CAR_HOTSPOT_OFF
                }
            }
        }
        else -> emptyList()
    }
}
