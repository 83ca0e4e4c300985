/*
 * Gathers read-only evidence about an external Bluetooth module in the head unit and turns it into
 * a StereoBluetoothReport with a verdict. The evidence comes from system properties, device nodes,
 * a loopback daemon port, a socket path, installed companion packages, and the phone-side adapter
 * and its bonds. probe reads every input through the Sources interfaces, and a reader that throws
 * yields a neutral value instead of aborting the report. signals reduces the raw evidence to
 * flags, wantsZjSocket decides whether the socket check is worth running, and classify picks the
 * verdict from the flags. The memoised section runs one full probe at a time on a daemon thread
 * and caches its report; while the report is provisional, it allows a re-probe at most every three
 * seconds until three minutes after the first start.
 */
package com.privinor.core.detect

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.evtavan.openheadunit.aap.ExternalBtPolicy
import com.evtavan.openheadunit.connection.zjsocket.ZjSocketConnector
import com.evtavan.openheadunit.connection.zjsocket.ZjSocketPolicy
import com.privinor.core.core.PhoneKind
import com.privinor.core.diagnostics.EventLog
import java.io.File
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Read-only existence and availability evidence for platform hardware that is
 * not represented by the connected phone's Bluetooth stack.
 */
object ExternalBluetoothProbe {

    /**
     * Presence of this node alone adds FYT_SERIAL_PORT.
     */
    const val AUTO_SERIAL = "/dev/auto_serial"

    const val DAEMON_PORT = 3152

    const val FYT_TYPE_PROPERTY = "sys.fyt.bluetooth_type"

    const val ZLINK_TYPE_PROPERTY = "rw.zlink.bt.type"

    const val ZJ_TYPE_PROPERTY = "rw.zj.bt.type"

    /**
     * Every node becomes a key in the report's node map, with false when its check throws;
     * /dev/BT_serial is recorded but feeds no signal.
     */
    val NODES: List<String> = listOf(
        AUTO_SERIAL, "/dev/BT_serial", "/dev/rf_serial", "/dev/zj_bt_serial"
    )

    /**
     * Either of these nodes being present adds MODULE_SERIAL_PORT.
     */
    private val ZLINK_NODES: Set<String> = setOf("/dev/rf_serial", "/dev/zj_bt_serial")

    val PROPERTIES: List<String> = listOf(
        FYT_TYPE_PROPERTY, ZLINK_TYPE_PROPERTY, ZJ_TYPE_PROPERTY
    )

    /**
     * Matched by exact name, and also fetched directly with getPackageInfo in installedApps, so
     * they are found even when the full package list leaves them out.
     */
    val KNOWN_PACKAGES: List<String> = listOf("com.syu.carlink", "com.zjinnova.zlink")
    /**
     * Substrings tested against the lowercased package name, so "com.example.EasyConnect" matches
     * "easyconn".
     */
    val PACKAGE_PATTERNS: List<String> = listOf(
        "zlink", "zjinnova", "carlink", "carplay", "androidauto", "easyconn",
        "autokit", "phonelink", "carbit", "speedplay", "gocsdk", "tlink"
    )

    /**
     * Connect timeout for the daemon port, which keeps a full probe bounded.
     */
    const val PORT_TIMEOUT_MILLIS = 300

    fun interface FileCheck {
        fun exists(path: String): Boolean
    }

    fun interface PropertyReader {
        fun get(key: String): String?
    }

    fun interface PortCheck {
        fun check(host: String, port: Int, timeoutMillis: Int): PortState
    }

    fun interface PackageSource {
        fun installed(): List<InstalledApp>
    }

    interface BluetoothSource {
        fun adapter(): AdapterFacts
        fun bondedAddresses(): List<String>?
    }

    fun interface KnownPhoneSource {
        fun phones(): Map<String, PhoneKind>
    }

    const val ZJ_SOCKET_PATH = "/dev/socket/zj_bt_socket"

    fun interface SocketCheck {
        fun check(path: String): PortState
    }

    /**
     * probe reads through these interfaces alone, so fakes can replace the device readers that
     * deviceSources builds; the default zjSocket only ever reports NOT_CHECKED.
     */
    class Sources(
        val files: FileCheck,
        val properties: PropertyReader,
        val port: PortCheck,
        val packages: PackageSource,
        val bluetooth: BluetoothSource,
        val knownPhones: KnownPhoneSource,
        /** HARDWARE and BOARD of the device. */
        val hardware: String? = null,
        /** Packages of the running app, left out of [relevantPackages]. */
        val ownPackages: Set<String> = emptySet(),
        val zjSocket: SocketCheck = SocketCheck { PortState.NOT_CHECKED }
    )

    /**
     * With complete=false the port, package and socket checks are skipped and reported as
     * NOT_CHECKED or empty; with the default clock the elapsed time is always 0.
     */
    fun probe(
        sources: Sources,
        complete: Boolean = true,
        clock: () -> Long = { 0L }
    ): StereoBluetoothReport {
        val startedAt = clock()
        // The readers are wrapped so that a throwing check counts as absent and a throwing
        // property read counts as unset.
        val detectedInterface = ExternalBtPolicy.detect(
            { runCatching { sources.files.exists(it) }.getOrDefault(false) },
            { runCatching { sources.properties.get(it) }.getOrNull() }
        )
        // Blank values become null, so a property holding only spaces is reported as missing.
        val properties = PROPERTIES.associateWith { key ->
            runCatching { sources.properties.get(key) }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        }
        val nodes = NODES.associateWith { node ->
            runCatching { sources.files.exists(node) }.getOrDefault(false)
        }

        val port = if (complete) {
            runCatching { sources.port.check("127.0.0.1", DAEMON_PORT, PORT_TIMEOUT_MILLIS) }
                .getOrElse { PortState.ERROR }
        } else {
            PortState.NOT_CHECKED
        }
        val packages = if (complete) {
            runCatching { relevantPackages(sources.packages.installed(), sources.ownPackages) }
                .getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // A failed adapter read is reported as no adapter, with enabled state and address reality
        // unknown.
        val adapter = runCatching { sources.bluetooth.adapter() }
            .getOrElse { AdapterFacts(false, null, null) }
        // null means the bonds could not be read, which stays apart from
        // "checked and bonded to nothing".
        val bondedAddresses = runCatching { sources.bluetooth.bondedAddresses() }
            .getOrNull()?.map(::normalize)?.toSet()
        // Phones are matched against bonds after normalising both addresses, so differences in
        // case or surrounding spaces still match.
        val phones = runCatching { sources.knownPhones.phones() }.getOrDefault(emptyMap())
        // An unknown bond must never masquerade as knowing the answer.
        val bondedPhones = phones.map { (address, kind) ->
            KnownPhoneBond(kind, bondedAddresses?.let { normalize(address) in it })
        }

        // The socket decision depends on these signals, so they must be computed first.
        val observedSignals = signals(properties, nodes, port)
        // Probe the socket only when the evidence points at the module family.
        val zjSocket = if (complete && wantsZjSocket(observedSignals)) {
            runCatching { sources.zjSocket.check(ZJ_SOCKET_PATH) }.getOrElse { PortState.ERROR }
        } else {
            PortState.NOT_CHECKED
        }
        // The bond count stays null when the bonds could not be read, rather than becoming 0.
        return StereoBluetoothReport(
            classify(observedSignals, adapter, bondedPhones, zjSocket),
            observedSignals,
            detectedInterface,
            properties,
            nodes,
            port,
            packages,
            adapter,
            bondedAddresses?.size,
            bondedPhones,
            sources.hardware,
            clock() - startedAt,
            complete,
            zjSocket,
        )
    }

    /**
     * Pure function of its inputs; each flag is added at most once, in a fixed order.
     */
    fun signals(
        properties: Map<String, String?>,
        nodes: Map<String, Boolean>,
        port: PortState
    ): List<StereoBluetoothSignal> = buildList {
        if (port == PortState.OPEN) add(StereoBluetoothSignal.MODULE_SERVICE_ANSWERS)
        // For example "2" adds the flag, while "0", "-1", "abc" and null do not.
        if (fytType(properties[FYT_TYPE_PROPERTY]) > 0) add(StereoBluetoothSignal.FYT_SETTING)
        if (nodes[AUTO_SERIAL] == true) add(StereoBluetoothSignal.FYT_SERIAL_PORT)
        if (nodes.any { (node, present) -> present && node in ZLINK_NODES }) {
            add(StereoBluetoothSignal.MODULE_SERIAL_PORT)
        }
        // Compared ignoring case, so "EXTRA" counts; probe has already trimmed the values, but
        // direct callers must trim them themselves.
        if (listOf("rw.zlink.bt.type", "rw.zj.bt.type")
                .any { properties[it].equals("extra", ignoreCase = true) }) {
            add(StereoBluetoothSignal.MODULE_SETTING)
        }
    }

    /** True when module evidence exists without the daemon answering or any FYT signal. */
    fun wantsZjSocket(signals: List<StereoBluetoothSignal>): Boolean =
        StereoBluetoothSignal.MODULE_SERVICE_ANSWERS !in signals
            && StereoBluetoothSignal.FYT_SETTING !in signals
            && StereoBluetoothSignal.FYT_SERIAL_PORT !in signals
            && (StereoBluetoothSignal.MODULE_SERIAL_PORT in signals
                || StereoBluetoothSignal.MODULE_SETTING in signals)

    /**
     * The checks run in order: no signals, then the Android-bond override, then daemon, then FYT,
     * then socket.
     */
    fun classify(
        signals: List<StereoBluetoothSignal>,
        adapter: AdapterFacts,
        knownPhones: List<KnownPhoneBond>,
        zjSocket: PortState = PortState.NOT_CHECKED
    ): StereoBluetooth {
        if (signals.isEmpty()) return StereoBluetooth.NONE
        // A real adapter address bonded to a known phone means Android's own
        // Bluetooth is in use, so the car evidence is likely misleading.
        if (adapter.addressReal == true && knownPhones.any { it.bondedToAndroid == true }) {
            return StereoBluetooth.LIKELY_FALSE_POSITIVE
        }
        // For example, MODULE_SETTING with FYT_SERIAL_PORT gives FYT_MODULE, and MODULE_SETTING
        // alone with an OPEN socket gives ZJ_SOCKET.
        return when {
            StereoBluetoothSignal.MODULE_SERVICE_ANSWERS in signals -> StereoBluetooth.ZLINK_DAEMON
            StereoBluetoothSignal.FYT_SETTING !in signals
                && StereoBluetoothSignal.FYT_SERIAL_PORT !in signals -> {
                // wantsZjSocket is checked again because classify can be called directly with an
                // OPEN socket state that probe never produced.
                if (zjSocket == PortState.OPEN && wantsZjSocket(signals))
                    StereoBluetooth.ZJ_SOCKET else StereoBluetooth.EXTERNAL_UNKNOWN
            }
            else -> StereoBluetooth.FYT_MODULE
        }
    }

    /**
     * " 7 " gives 7; null, blank or non-numeric text gives 0.
     */
    fun fytType(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0

    /**
     * Own packages and the com.privinor.app prefix are excluded; duplicates keep their first
     * entry, and the result is sorted by package name.
     */
    fun relevantPackages(installed: List<InstalledApp>, own: Set<String>): List<InstalledApp> =
        installed.filter { app ->
            val name = app.packageName.lowercase()
            app.packageName !in own && !name.startsWith("com.privinor.app") &&
                (app.packageName in KNOWN_PACKAGES || PACKAGE_PATTERNS.any { name.contains(it) })
        }.distinctBy { it.packageName }.sortedBy { it.packageName }

    // Placeholder and malformed addresses do not count as real.
    fun isRealAddress(address: String?): Boolean {
        // null is not real; lowercase input is accepted because it is uppercased first.
        val normalized = address?.trim()?.uppercase() ?: return false
        // "aa:bb:cc:dd:ee:ff" is real; "02:00:00:00:00:00" and "AABBCCDDEEFF" are not.
        return normalized != "02:00:00:00:00:00" && normalized != "00:00:00:00:00:00" &&
            normalized.matches(Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$"))
    }

    private fun normalize(address: String): String = address.trim().uppercase()

    // ---------- Memoised bounded check ----------

    private const val RECHECK_WINDOW_MILLIS = 180_000L
    private const val RECHECK_MILLIS = 3_000L

    @Volatile private var cached: StereoBluetoothReport? = null
    /**
     * Set only on the first start and cleared only by reset, so the recheck window runs from the
     * first probe, not the latest one.
     */
    @Volatile private var firstAt: Long = 0
    private var lastAt: Long = 0
    private var task: FutureTask<StereoBluetoothReport>? = null

    fun cached(): StereoBluetoothReport? = cached

    /**
     * With no report this is false; a non-provisional report is settled at once, and a provisional
     * one after 180000 ms from firstAt.
     */
    fun settled(): Boolean {
        val report = cached ?: return false
        return !report.provisional
            || SystemClock.uptimeMillis() - firstAt >= RECHECK_WINDOW_MILLIS
    }

    fun start(context: Context): FutureTask<StereoBluetoothReport> {
        return synchronized(this) {
            val now = SystemClock.uptimeMillis()
            val current = task
            // The existing task is reused while it runs, once it is settled, or if its last report
            // landed under 3000 ms ago; with lastAt at 10000, a call at 12000 reuses it and one at
            // 13500 starts a new probe.
            if (current != null && (!current.isDone || settled() || now - lastAt < RECHECK_MILLIS)) {
                return current
            }
            // Takes the application context so the long-running probe does not hold on to the
            // caller's context.
            val created = FutureTask {
                val report = probe(
                    deviceSources(context.applicationContext),
                    complete = true,
                    clock = SystemClock::uptimeMillis
                )
                // Taking the same lock as start means a concurrent start sees cached and lastAt
                // change together.
                synchronized(this) {
                    cached = report
                    lastAt = SystemClock.uptimeMillis()
                }
                EventLog.add("CarLink", report.format())
                report
            }
            if (firstAt == 0L) firstAt = now
            task = created
            // The daemon flag keeps a slow probe from holding the process open.
            Thread(created, "carlink-stereo-bt").apply { isDaemon = true }.start()
            created
        }
    }

    /** Waits up to [timeoutMillis] for a full probe, falling back to the last or a quick report. */
    fun await(context: Context, timeoutMillis: Long = 2_000L): StereoBluetoothReport {
        // A settled report returns at once without touching the task.
        cached?.takeIf { settled() }?.let { return it }
        // A timeout or failure gives null; the background probe keeps running and may fill the
        // cache later.
        return runCatching {
            start(context).get(timeoutMillis, TimeUnit.MILLISECONDS)
        }.getOrNull() ?: (cached ?: quick(context))
    }

    /** Returns the cached report, or a quick probe without port, package or socket checks. */
    fun current(context: Context): StereoBluetoothReport =
        cached ?: quick(context)

    private fun quick(context: Context): StereoBluetoothReport = probe(
        deviceSources(context.applicationContext),
        complete = false,
        clock = SystemClock::uptimeMillis
    )

    /**
     * Clears the state so that the next start probes afresh and opens a new recheck window.
     */
    internal fun reset() = synchronized(this) {
        cached = null
        task = null
        firstAt = 0
        lastAt = 0
    }

    private fun deviceSources(app: Context) = Sources(
        files = FileCheck { File(it).exists() },
        properties = PropertyReader { SystemProps.get(it) },
        port = PortCheck { host, port, timeout -> checkPort(host, port, timeout) },
        packages = PackageSource { installedApps(app) },
        bluetooth = DeviceBluetooth(app),
        knownPhones = KnownPhoneSource { KnownPhones(app).all() },
        hardware = "${Build.HARDWARE}/${Build.BOARD}",
        ownPackages = setOf(app.packageName),
        zjSocket = SocketCheck { checkZjSocket(it) }
    )

    /**
     * use closes the socket on every path; a refused connection gives CLOSED, a timeout gives
     * TIMEOUT, and any other failure gives ERROR.
     */
    private fun checkPort(host: String, port: Int, timeoutMillis: Int): PortState = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMillis)
        }
        PortState.OPEN
    } catch (_: ConnectException) {
        PortState.CLOSED
    } catch (_: SocketTimeoutException) {
        PortState.TIMEOUT
    } catch (_: Exception) {
        PortState.ERROR
    }

    /** Connects to the socket and closes it again, reporting only the outcome. */
    private fun checkZjSocket(path: String): PortState {
        // A missing path counts as CLOSED and no connection is attempted.
        if (!File(path).exists()) return PortState.CLOSED
        val result = ZjSocketConnector.connect(path)
        // The socket is closed straight away, since only the outcome is reported.
        result.socket?.let(ZjSocketConnector::close)
        return when (result.outcome) {
            ZjSocketPolicy.Outcome.CONNECTS -> PortState.OPEN
            ZjSocketPolicy.Outcome.TIMED_OUT -> PortState.TIMEOUT
            else -> PortState.CLOSED
        }
    }

    /**
     * A failed listing gives an empty list; known packages can appear twice, and relevantPackages
     * removes the duplicates.
     */
    private fun installedApps(app: Context): List<InstalledApp> {
        val pm = app.packageManager
        val discoverable = runCatching {
            pm.getInstalledPackages(0).map { info -> info.toInstalledApp() }
        }.getOrDefault(emptyList())
        // Also look up the known packages by name.
        val direct = KNOWN_PACKAGES.mapNotNull { name ->
            runCatching { pm.getPackageInfo(name, 0).toInstalledApp() }.getOrNull()
        }
        return discoverable + direct
    }

    /**
     * longVersionCode exists from API 28 (P); older releases widen the int versionCode.
     */
    private fun PackageInfo.toInstalledApp(): InstalledApp =
        InstalledApp(
            packageName,
            versionName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode
            else @Suppress("DEPRECATION") versionCode.toLong()
        )

    private class DeviceBluetooth(private val app: Context) : BluetoothSource {
        // Looked up again on every access rather than stored.
        private val adapter: BluetoothAdapter?
            get() = app.getSystemService(BluetoothManager::class.java)?.adapter

        // Below API 31 there is no runtime BLUETOOTH_CONNECT permission to check.
        private fun canConnect(): Boolean =
            Build.VERSION.SDK_INT < 31 ||
                app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

        // Reality is true when either address is real, false when an address was read but none is
        // real, and null when neither could be read.
        override fun adapter(): AdapterFacts {
            val bluetooth = adapter ?: return AdapterFacts(false, null, null)
            val enabled = runCatching { bluetooth.isEnabled }.getOrNull()
            val adapterAddress = if (canConnect()) runCatching { bluetooth.address }.getOrNull() else null
            val systemAddress = runCatching {
                Settings.Secure.getString(app.contentResolver, "bluetooth_address")
            }.getOrNull()
            return AdapterFacts(
                true,
                enabled,
                when {
                    isRealAddress(adapterAddress) || isRealAddress(systemAddress) -> true
                    adapterAddress != null || systemAddress != null -> false
                    else -> null
                }
            )
        }

        // Returns null when there is no adapter, no permission, or a failed read, which is
        // distinct from an empty list of bonds.
        override fun bondedAddresses(): List<String>? {
            val bluetooth = adapter ?: return null
            if (!canConnect()) return null
            return runCatching { bluetooth.bondedDevices.map { it.address } }.getOrNull()
        }
    }
}
