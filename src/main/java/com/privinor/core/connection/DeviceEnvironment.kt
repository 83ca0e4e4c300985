package com.privinor.core.connection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.evtavan.openheadunit.connection.ExternalBtTransportPolicy
import com.privinor.core.core.Engine
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.ExternalBluetoothProbe
import com.privinor.core.detect.HeadUnitDetector
import com.privinor.core.detect.KnownPhones
import com.privinor.core.detect.PairingLoss
import com.privinor.core.detect.PhoneClassifier
import com.privinor.core.detect.StereoBluetooth
import com.privinor.core.diagnostics.EventLog
import com.privinor.core.entry.UsbRouterActivity
import com.privinor.core.settings.CarLinkPreferences
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.RootMode
import com.privinor.core.settings.UnifiedSettingsStore
import com.privinor.core.settings.WirelessRefusals
import com.privinor.core.settings.WifiEnvironmentReader
import com.privinor.core.settings.WirelessPath
import com.evvelin.xcertplay.network.CarHotspotTethering
import com.evvelin.xcertplay.transport.ModuleIap2Route
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The hardware and app-state facts the session asks about, and the side
 * effects it triggers: stereo-Bluetooth policy, the device preflight, wireless
 * path choice, head-unit peripherals (FYT/QZD), root mode, the car hotspot,
 * the launcher, and the diagnostics log. What is being connected is
 * [SessionManager]'s concern.
 */
internal class DeviceEnvironment(
    context: Context,
    /** Per-engine health probe, merged into [preflight]. */
    private val enginePreflight: (SessionRequest, WirelessPath?) -> List<Problem> = { _, _ -> emptyList() },
) : SessionManager.Environment {

    private val app = context.applicationContext
    private val preferences = CarLinkPreferences(app)
    private val unified = UnifiedSettingsStore(app)
    private val knownPhones = KnownPhones(app)
    private val paths = PathMemory(app)
    private val callMicrophone = CallMicrophoneWatch(app)
    // Null when the device is not that head unit; every use is null-safe.
    private val fyt = FytHeadUnit.createIfFyt(app)
    private val qzd = QzdHeadUnit.createIfPresent(app)
    // Guards that at most one re-check worker runs at a time.
    private val rechecking = AtomicBoolean(false)

    /** Latest stereo re-check request: the engine asked about and its callback. */
    @Volatile
    private var pendingRecheck: Pair<Engine, () -> Unit>? = null

    /** True on the one head-unit product that needs hotspot picture recovery. */
    override val needsHotspotPictureRecovery: Boolean
        get() = Build.PRODUCT == "g7ph_t22_int"

    override val preferredPhone: String?
        get() = preferences.preferredPhone
    override val autoConnectUsb: Boolean
        get() = preferences.autoConnectUsb
    override val autoConnectBluetooth: Boolean
        get() = preferences.autoConnectBluetooth
    override var autoConnectPaused: Boolean
        get() = preferences.autoConnectPaused
        set(value) { preferences.autoConnectPaused = value }

    /**
     * Whether the stereo's Bluetooth blocks wireless for [engine] right now.
     */
    override fun wirelessUnavailable(engine: Engine): Boolean = when {
        // The headunit server route for Android Auto ignores the stereo gate.
        engine == Engine.ANDROID_AUTO &&
            unified.load().connectionMethod == ConnectionMethod.HEADUNIT_SERVER -> false

        wirelessBlocked(
            stereo = effectiveStereo(app),
            moduleOn = preferences.wirelessOnExternalBluetooth,
            engine = engine,
        ) -> true

        else -> false
    }

    /**
     * Re-probes the stereo until the probe settles or wireless opens for the
     * latest requested engine, then calls back the latest caller.
     *
     * No-op once the external probe is settled.
     */
    override fun recheckStereo(engine: Engine, changed: () -> Unit) {
        if (ExternalBluetoothProbe.settled()) return
        // The request is stored before the flag is tested, so a worker that is already running
        // picks up this engine and callback on its next pass.
        pendingRecheck = engine to changed
        // One worker serves all callers; the latest request wins.
        if (!rechecking.compareAndSet(false, true)) return
        Thread(::recheckStereoWorker, "carlink-stereo-recheck").apply { isDaemon = true }.start()
    }

    private fun recheckStereoWorker() {
        try {
            while (!ExternalBluetoothProbe.settled()) {
                // Each pass re-reads the latest request, so a caller that switches engine mid-wait
                // changes what the loop waits for.
                val (engine, _) = pendingRecheck ?: break
                if (!wirelessUnavailable(engine)) break
                Thread.sleep(3_000L)
                // A failed probe is ignored; the loop keeps polling every 3 s until settled()
                // turns true or wireless opens.
                runCatching { ExternalBluetoothProbe.await(app) }
            }
        } finally {
            // The flag is cleared before the callback runs, so a callback that calls recheckStereo
            // again can start a fresh worker instead of being dropped.
            rechecking.set(false)
        }
        // The callback fires on this worker thread once the loop ends, whether the probe settled,
        // wireless opened or no request was pending. It is the latest caller's callback, read
        // after the loop, not the one that started the worker.
        pendingRecheck?.second?.invoke()
    }

    override fun preflight(request: SessionRequest, path: WirelessPath?): List<Problem> {
        val settings = unified.load()
        val wifi = WifiEnvironmentReader.read(app, settings)
        val facts = DevicePreflight.facts(app, request.phoneAddress)
        val stereo = effectiveStereo(app)
        val moduleOn = preferences.wirelessOnExternalBluetooth
        // Engine health problems about the phone's Bluetooth don't apply while
        // a module carries the engine.
        val carriedByModule = when (request.engine) {
            // Android Auto and CarPlay use different module tests, so the same stereo can carry
            // one engine and not the other.
            Engine.ANDROID_AUTO -> moduleRoute(stereo, moduleOn) != null
            Engine.CARPLAY -> moduleCarPlay(stereo, moduleOn)
        }
        val healthProblems = enginePreflight(request, path).filter {
            !(carriedByModule && it in MODULE_IRRELEVANT)
        }
        val checks = DevicePreflight.check(
            request = request,
            path = path,
            facts = facts,
            settings = settings,
            wifi = wifi,
            bluetoothViaModule = carriedByModule,
        )
        // Hotspot problems are dropped for Android Auto on the car-hotspot path.
        val androidAutoHotspot = request.engine == Engine.ANDROID_AUTO &&
            path == WirelessPath.CAR_HOTSPOT
        // Device checks come first and distinct keeps the first copy, so a problem reported by
        // both checks and engine health appears once, in the checks' position.
        return (checks.filterNot {
            androidAutoHotspot && (it == Problem.CAR_HOTSPOT_OFF || it == Problem.CAR_HOTSPOT_DETAILS)
        } + healthProblems).distinct()
    }

    override fun wirelessPaths(request: SessionRequest): List<WirelessPath> {
        val settings = unified.load()
        // Android Auto on "automatic" or "car hotspot" always uses the car hotspot.
        if (request.engine == Engine.ANDROID_AUTO &&
            settings.connectionMethod in setOf(ConnectionMethod.AUTOMATIC, ConnectionMethod.CAR_HOTSPOT)
        ) {
            // This bypasses WirelessPolicy entirely, so any remembered path for the phone is
            // ignored.
            return listOf(WirelessPath.CAR_HOTSPOT)
        }
        return WirelessPolicy.candidates(
            WirelessPolicy.Inputs(
                engine = request.engine,
                settings = settings,
                wifi = WifiEnvironmentReader.read(app, settings),
                headUnit = HeadUnitDetector.looksLikeCarDisplay(app),
                lastWorking = request.phoneAddress?.let { paths.lastWorking(request.engine, it) },
                wifiDirect = WifiDirectSupport.supported(app),
            )
        )
    }

    override fun wifiRefused(engine: Engine) {
        val settings = unified.load()
        val joined = WifiEnvironmentReader.read(app, settings).joinedSsid ?: return
        WirelessRefusals(app).record(engine, joined, settings.homeWifi.password)
    }

    override fun carPlayPictureNeverCame() {
        CarPlayHevcMemory(app).onNoPicture()
    }

    override fun carPlayPictureCame() =
        CarPlayHevcMemory(app).onPicture()

    override fun rememberWorkingPath(engine: Engine, phoneAddress: String, path: WirelessPath) {
        paths.remember(engine, phoneAddress, path)
        // This phone has proven it reaches Wi-Fi Direct.
        if (path == WirelessPath.WIFI_DIRECT) WifiDirectSupport.connected(app)
        // Any pairing-loss advisory for this phone is stale now that it connected.
        PairingLoss.clear(app, phoneAddress)
    }

    override fun rememberPhone(phoneAddress: String, kind: PhoneKind?, name: String?) {
        // A null kind keeps whatever kind was remembered before. The name is passed on even when
        // null.
        if (kind != null) {
            knownPhones.remember(phoneAddress, kind)
        }
        knownPhones.rememberName(phoneAddress, name)
        // Remembered as the phone to pre-select on the next reconnect.
        lastPhone(app).edit().putString(KEY_LAST_PHONE, phoneAddress).apply()
    }

    // Any failure reading the extra or serial yields null rather than an error.
    override fun usbSerial(attach: Intent?): String? = try {
        // Serial of the attached USB device, or null when absent, blank or unreadable.
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the typed overload is used; older releases need the deprecated one.
            attach?.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            attach?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        }
        ?.serialNumber
        ?.takeIf { it.isNotBlank() }
    } catch (t: Throwable) { null }

    override fun modulePhoneWaitMillis(request: SessionRequest): Long? {
        // Only wireless sessions wait for a module phone.
        if (request.transport != Transport.WIRELESS) return null
        val stereo = effectiveStereo(app)
        val moduleOn = preferences.wirelessOnExternalBluetooth
        return when (request.engine) {
            // Android Auto waits 20 s and CarPlay waits 30 s. Null means no module route, so there
            // is no module wait.
            Engine.ANDROID_AUTO -> MODULE_AA_WAIT_MILLIS
                .takeIf { moduleRoute(stereo, moduleOn) != null }
            Engine.CARPLAY -> 30_000L
                .takeIf { moduleCarPlay(stereo, moduleOn) }
        }
    }

    // Only remembered phones that BluetoothWarmup reports as linked are listed, and each is marked
    // connected.
    override fun connectedPhones(): List<PhoneOption> =
        knownPhones.all()
            .filterKeys { BluetoothWarmup.linked(app, it) }
            .map { (address, phoneKind) ->
                PhoneOption(
                    address = address,
                    name = knownPhones.nameOf(address),
                    kind = phoneKind,
                    present = true,
                )
            }

    override fun modulePhone(engine: Engine): Pair<String, String?>? = when (engine) {
        Engine.CARPLAY -> ModuleIap2Route.lastPhone
        // Android Auto never reports a module phone.
        Engine.ANDROID_AUTO -> null
    }

    override fun usbPhonePresent(engine: Engine): Boolean =
        app.getSystemService(UsbManager::class.java)
            ?.deviceList
            .orEmpty()
            .values
            .any {
                try {
                    // A device that fails to classify counts as no match rather than aborting the
                    // scan. A missing UsbManager gives an empty list and so false.
                    PhoneClassifier.classifyUsb(UsbRouterActivity.describe(it)).engine == engine
                } catch (t: Throwable) {
                    false
                }
            }

    override fun onEngaged(engine: Engine?) {
        // Microphone watch, head-unit peripherals, root mode and media-key
        // receivers follow the projection.
        callMicrophone.setWatching(engine != null)
        fyt?.engaged(engine)
        qzd?.engaged(engine != null)
        // Root mode runs on its own thread and only while the preference is set.
        if (preferences.rootMode) thread(name = "carlink-root") { RootMode.projecting(engine != null) }
        // Media-key receivers are enabled only while Android Auto is engaged.
        val state = if (engine == Engine.ANDROID_AUTO) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        ANDROID_AUTO_KEY_RECEIVERS.forEach { className ->
            val component = ComponentName(app, className)
            try {
                // The setting is written only when it differs. DONT_KILL_APP keeps the process
                // alive across the change.
                if (app.packageManager.getComponentEnabledSetting(component) != state) {
                    app.packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
                }
            } catch (t: Throwable) {
                // A failure on one receiver is logged and the remaining receivers are still set.
                Log.w(TAG, "could not set $className", t)
            }
        }
    }

    override fun warmUp(request: SessionRequest, done: () -> Unit): Boolean {
        val stereo = effectiveStereo(app)
        val moduleOn = preferences.wirelessOnExternalBluetooth
        val viaModule = when (request.engine) {
            Engine.ANDROID_AUTO -> moduleRoute(stereo, moduleOn) != null
            Engine.CARPLAY -> moduleCarPlay(stereo, moduleOn)
        }
        // On a wireless module route the phone's Bluetooth is not ours to warm up.
        if (viaModule && request.transport == Transport.WIRELESS) return false
        val address = request.phoneAddress ?: return false
        return BluetoothWarmup.start(app, address, done)
    }

    override fun turnOnCarHotspot(done: (Boolean) -> Unit): Boolean {
        // A false return means done is never called. A true return means done runs later on the
        // hotspot thread.
        if (!preferences.autoCarHotspot) return false
        if (!CarHotspotTethering.permitted(app)) {
            EventLog.add("CarLink", "car hotspot: \"Modify system settings\" is not allowed")
            return false
        }
        // Enabling can block, so it runs on its own thread.
        thread(name = "carlink-hotspot") {
            val result = runCatching {
                // Nothing cancels the enable. A thrown error becomes null and reports done(false).
                CarHotspotTethering.enable(app, cancelled = { false }, log = { EventLog.add("CarLink", it) })
            }.getOrNull()
            done(result == CarHotspotTethering.Result.READY)
        }
        return true
    }

    override fun returnHome() {
        val config = CarLinkCore.config
        config.host.openHome(app, CarLinkHost.OpenReason.UNPLUGGED)
    }

    override fun log(message: String) = EventLog.add("CarLink", message)

    companion object {
        private const val TAG = "CarLink-Session"

        /** How long a wireless Android Auto session waits for the phone on a
         *  Bluetooth-module route. */
        private const val MODULE_AA_WAIT_MILLIS = 20_000L
        // Key inside the "carlink_last_phone" preferences file.
        private const val KEY_LAST_PHONE = "address"

        /** Engine health problems about the phone's own Bluetooth; they don't
         *  apply while a module carries the engine. */
        private val MODULE_IRRELEVANT = setOf(
            Problem.BLUETOOTH_OFF,
            Problem.PHONE_NOT_PAIRED,
            Problem.PAIRING_LOST,
            Problem.NO_IPHONE_SELECTED,
        )
        // onEngaged enables these only while Android Auto is engaged and disables them otherwise.
        val ANDROID_AUTO_KEY_RECEIVERS = listOf(
            "com.evtavan.openheadunit.connection.CarKeyReceiver",
            "com.evtavan.openheadunit.app.RemoteControlReceiver",
            "androidx.media.session.MediaButtonReceiver",
        )

        /**
         * The stereo classification as the wireless gates see it: none when
         * the user chose "Use Android Bluetooth".
         */
        fun effectiveStereo(context: Context): StereoBluetooth =
            effective(context, ExternalBluetoothProbe.current(context).classification)

        /** [effective] with the preference read from [context]. */
        fun effective(context: Context, raw: StereoBluetooth): StereoBluetooth =
            effective(CarLinkPreferences(context).useAndroidBluetooth, raw)

        /** Pure core of [effectiveStereo]. */
        fun effective(useAndroidBluetooth: Boolean, raw: StereoBluetooth): StereoBluetooth =
            if (useAndroidBluetooth) StereoBluetooth.NONE else raw

        /** Whether the Bluetooth module is in play: switched on, or the ZLink
         *  daemon is present. */
        fun moduleEnabled(stereo: StereoBluetooth, moduleOn: Boolean): Boolean =
            moduleOn || stereo == StereoBluetooth.ZLINK_DAEMON

        /** Whether CarLink reaches the phone's Bluetooth through the module
         *  right now. A probe without a cached report answers "no". */
        fun moduleCarriesBluetooth(context: Context): Boolean {
            // Only the cached report is read and no probe is started. Unlike preflight's
            // per-engine check, this also requires a stereo that blocks wireless.
            val report = ExternalBluetoothProbe.cached() ?: return false
            val raw = report.classification ?: return false
            val stereo = effective(context, raw)
            return stereo.blocksWireless &&
                moduleEnabled(stereo, CarLinkPreferences(context).wirelessOnExternalBluetooth)
        }

        /** Pure core of [wirelessUnavailable]. A blocking stereo blocks
         *  wireless unless a module carries the engine. */
        fun wirelessBlocked(stereo: StereoBluetooth, moduleOn: Boolean, engine: Engine): Boolean =
            stereo.blocksWireless &&
                (!moduleEnabled(stereo, moduleOn) || engine != Engine.ANDROID_AUTO) &&
                !(engine == Engine.CARPLAY && moduleCarPlay(stereo, moduleOn))

        /** Whether a module carries wireless CarPlay. */
        fun moduleCarPlay(stereo: StereoBluetooth, moduleOn: Boolean): Boolean =
            moduleCarPlayKind(stereo, moduleOn) != null

        /** The module's transport kind for wireless CarPlay, or null when no
         *  module carries it. */
        fun moduleCarPlayKind(stereo: StereoBluetooth, moduleOn: Boolean): ModuleIap2Route.Kind? {
            // CarPlay needs the switch itself. Unlike moduleEnabled, a present ZLink daemon alone
            // is not enough.
            if (!moduleOn) return null
            return when (stereo) {
                StereoBluetooth.ZLINK_DAEMON -> ModuleIap2Route.Kind.ZBT_DAEMON
                StereoBluetooth.FYT_MODULE -> ModuleIap2Route.Kind.FYT_RF_SERIAL
                else -> null
            }
        }

        /** The module route carrying Android Auto, or null when none does. */
        fun moduleRoute(stereo: StereoBluetooth, moduleOn: Boolean): ExternalBtTransportPolicy.Route? {
            // moduleEnabled counts the ZLink daemon, so ZLINK_DAEMON yields the ZBT route even
            // with the switch off.
            if (!moduleEnabled(stereo, moduleOn)) return null
            return when (stereo) {
                StereoBluetooth.ZLINK_DAEMON -> ExternalBtTransportPolicy.Route.ZBT
                StereoBluetooth.ZJ_SOCKET -> ExternalBtTransportPolicy.Route.ZJ_SOCKET
                StereoBluetooth.FYT_MODULE -> ExternalBtTransportPolicy.Route.BLINK
                // A module of no recognised kind gets the ZBT route.
                StereoBluetooth.EXTERNAL_UNKNOWN -> ExternalBtTransportPolicy.Route.ZBT
                else -> null
            }
        }

        /** The address of the last remembered phone, if any. */
        fun lastPhoneAddress(context: Context): String? =
            lastPhone(context).getString(KEY_LAST_PHONE, null)

        private fun lastPhone(context: Context): SharedPreferences =
            context.getSharedPreferences("carlink_last_phone", Context.MODE_PRIVATE)
    }
}
