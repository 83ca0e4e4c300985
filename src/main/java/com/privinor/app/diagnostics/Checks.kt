/*
 * Gathers device state from platform services and from caller-supplied inputs, and turns each
 * aspect into a CheckResult with a status and, where the user can act, a fix. evaluate is the
 * entry point: it runs the individual checks in a fixed order, and adds some of them only when the
 * manifest requests the permission, the API level allows it or Bluetooth is ready. Most platform
 * queries are wrapped in runCatching, so a query that throws falls back to a default (an empty
 * list, false, LOCAL or Long.MAX_VALUE) instead of aborting the run. sorted and problemCount then
 * order and count a result list by status.
 */
package com.privinor.app.diagnostics

import android.Manifest
import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import com.evtavan.openheadunit.utils.AppPermissions
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.BluetoothAvailability
import com.privinor.core.detect.ExternalBluetoothProbe
import com.privinor.core.detect.KnownPhones
import com.privinor.core.detect.PairedPhone
import com.privinor.core.detect.StereoBluetooth
import com.privinor.core.detect.StereoBluetoothReport
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.orchestration.MfiTarget
import java.io.File

/**
 * Collects the environment from the platform and condenses it to results.
 */
object Checks {

    /** Directory holding the offline MFi auth files, both in assets and in no-backup storage. */
    const val AUTH_DIRECTORY = "offline-mfi"

    /** Offline MFi auth files, looked up in [AUTH_DIRECTORY]. */
    val AUTH_FILES = listOf("identity.pk8", "certificate.p7b")

    /** Packages treated as competing phone-link apps. */
    private val COMPETING_PACKAGES = setOf("com.zjinnova.zlink", "com.syu.carlink")

    /** Matched case-insensitively as substrings of the installed package name. */
    private val COMPETING_FRAGMENTS =
        listOf("zlink", "zjinnova", "autokit", "easyconn", "carbit", "tlink.", "phonelink", "hpplay", "screenmirror")

    /** A system clock reading earlier than this (2026-01-01T00:00:00Z) has almost certainly not been set yet. */
    const val EARLIEST_SANE_MILLIS = 1_767_225_600_000L

    /** Free space below this is reported as low. */
    const val LOW_STORAGE_BYTES = 100L * 1024 * 1024

    /**
     * The returned list keeps insertion order, and a gated check is left out entirely rather than
     * reported as PASS. Its length therefore varies with device, API level and manifest, and
     * callers use sorted for display order.
     */
    fun evaluate(context: Context, inputs: CheckInputs): List<CheckResult> {
        val appContext = context.applicationContext
        val packageManager = appContext.packageManager
        // Read once and reused for every manifest gate below. If the package lookup fails it is
        // empty, and every permission check gated on it is skipped.
        val requested = requestedPermissions(appContext)

        return buildList {
            add(carPlayAuthentication(appContext))
            add(bluetooth(appContext, inputs))
            // The override flag comes from the caller's inputs. stereoBluetooth keeps it only when
            // the report's classification has signals.
            add(stereoBluetooth(ExternalBluetoothProbe.await(appContext), inputs.wirelessOnExternalBluetooth))

            // Newer devices split scanning and connecting between two runtime permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                Manifest.permission.BLUETOOTH_CONNECT in requested
            ) {
                // BLUETOOTH_CONNECT alone decides pass or FAIL. BLUETOOTH_SCAN is only added to
                // the request in the fix, and only if the manifest declares it.
                add(
                    permission(
                        appContext,
                        CheckId.BLUETOOTH_PERMISSION,
                        CheckStatus.FAIL,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                    ),
                )
            }

            // When Bluetooth is not READY, no paired-phones entry appears at all, so an empty
            // phone list does not warn in that state.
            if (inputs.bluetooth == BluetoothAvailability.READY) add(pairedPhones(inputs.phones))
            add(autoConnect(inputs))

            // Only the fine permission is gated and tested; coarse location joins it in the fix
            // request. A missing grant is only a WARN.
            if (Manifest.permission.ACCESS_FINE_LOCATION in requested) {
                add(
                    permission(
                        appContext,
                        CheckId.LOCATION_PERMISSION,
                        CheckStatus.WARN,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }

            // API level 33 is the first on which NEARBY_WIFI_DEVICES and POST_NOTIFICATIONS are
            // runtime permissions, so below it these entries are omitted.
            if (Build.VERSION.SDK_INT >= 33 && Manifest.permission.NEARBY_WIFI_DEVICES in requested) {
                add(
                    permission(appContext, CheckId.NEARBY_WIFI_PERMISSION, CheckStatus.WARN,
                        Manifest.permission.NEARBY_WIFI_DEVICES),
                )
            }
            if (Manifest.permission.RECORD_AUDIO in requested) {
                add(permission(appContext, CheckId.MICROPHONE_PERMISSION, CheckStatus.WARN,
                    Manifest.permission.RECORD_AUDIO))
            }
            if (Build.VERSION.SDK_INT >= 33 && Manifest.permission.POST_NOTIFICATIONS in requested) {
                add(permission(appContext, CheckId.NOTIFICATIONS_PERMISSION, CheckStatus.WARN,
                    Manifest.permission.POST_NOTIFICATIONS))
            }

            // A missing overlay grant only warns, and the fix opens the overlay settings.
            val overlay = AppPermissions.isOverlayGranted(appContext)
            add(
                CheckResult(
                    CheckId.OVERLAY,
                    if (overlay) CheckStatus.PASS else CheckStatus.WARN,
                    fix = if (overlay) null else CheckFix.OpenOverlaySettings,
                ),
            )

            // Background restriction counts as not exempt, whatever the battery optimization setting says.
            val restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                appContext.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted == true
            // The != false makes a missing PowerManager count as exempt; only an explicit false
            // warns. Background restriction overrides it: restricted is true, so the result is
            // WARN even when optimizations are ignored.
            val exempt = !restricted && (appContext.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(appContext.packageName) != false)
            add(
                CheckResult(
                    CheckId.BATTERY_OPTIMIZATION,
                    if (exempt) CheckStatus.PASS else CheckStatus.WARN,
                    fix = if (exempt) null else CheckFix.OpenBatterySettings,
                ),
            )

            // Missing host mode makes wired connections unavailable.
            val hasUsbHost = packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
            // Without USB host support the result is WARN with no fix attached.
            add(CheckResult(CheckId.USB_HOST, if (hasUsbHost) CheckStatus.PASS else CheckStatus.WARN))

            val hasWifiDirect = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
            // Missing Wi-Fi Direct is only INFO, one level milder than missing USB host.
            add(CheckResult(CheckId.WIFI_DIRECT, if (hasWifiDirect) CheckStatus.PASS else CheckStatus.INFO))

            // A missing AVC decoder warns; a missing HEVC decoder is only informational.
            val decoders = Decoders.get()
            // The decoder found, or null, travels with the result, so a PASS also reports which
            // decoder matched.
            add(CheckResult(
                CheckId.H264_DECODER,
                if (decoders.avc != null) CheckStatus.PASS else CheckStatus.WARN,
                decoder = decoders.avc,
            ))
            add(CheckResult(
                CheckId.HEVC_DECODER,
                if (decoders.hevc != null) CheckStatus.PASS else CheckStatus.INFO,
                decoder = decoders.hevc,
            ))

            add(competingApps(appContext))
            add(clock(System.currentTimeMillis()))
            // If StatFs throws, Long.MAX_VALUE makes the storage check pass rather than warn.
            add(storage(runCatching { StatFs(appContext.filesDir.path).availableBytes }
                .getOrDefault(Long.MAX_VALUE)))
            add(otherVpn(appContext))
            // No result is added unless the hardware name matches; a null Build.HARDWARE becomes
            // an empty name.
            unisocUsb(Build.HARDWARE ?: "")?.let { add(it) }
            // Names come from the currently paired phones plus names stored in KnownPhones. Keys
            // without a stored name are dropped by mapNotNull, and duplicates do no harm because
            // phoneHotspot only uses any().
            val knownPhones = KnownPhones(appContext)
            add(
                phoneHotspot(
                    joinedSsid = joinedSsid(appContext),
                    phoneNames = inputs.phones.map { it.name } +
                        knownPhones.all().keys.mapNotNull { knownPhones.nameOf(it) },
                ),
            )
        }
    }

    /** Flags Unisoc ums512 hardware; null on anything else. */
    fun unisocUsb(hardware: String): CheckResult? = when {
        // The match is a case-insensitive substring test, so a hardware string such as "UMS512"
        // also matches.
        !hardware.contains("ums512", ignoreCase = true) -> null
        else -> CheckResult(CheckId.UNISOC_USB, CheckStatus.INFO)
    }

    /**
     * Warns about installed, enabled apps (other than this one) that look like competing phone-link apps.
     * The fix opens the details of the first one found.
     */
    fun competingApps(app: Context): CheckResult {
        val pm = app.packageManager
        // If listing installed apps throws, the list is empty and the result is PASS. This app's
        // own package is excluded even if its name matches a fragment.
        val hits = runCatching { pm.getInstalledApplications(0) }.getOrDefault(emptyList())
            .filter { it.enabled && it.packageName != app.packageName && isCompeting(it.packageName) }
        if (hits.isEmpty()) return CheckResult(CheckId.COMPETING_APPS, CheckStatus.PASS)

        // hits keeps the package manager's order, so the fix targets whichever match it listed
        // first.
        val target = hits.first()
        // Each label falls back to the package name when the label lookup throws.
        return CheckResult(
            CheckId.COMPETING_APPS,
            CheckStatus.WARN,
            fix = CheckFix.OpenAppDetails(target.packageName),
            apps = hits.map { info ->
                runCatching { pm.getApplicationLabel(info).toString() }.getOrDefault(info.packageName)
            },
        )
    }

    /**
     * The comparison is strict, so a reading exactly equal to EARLIEST_SANE_MILLIS passes.
     */
    fun clock(nowMillis: Long): CheckResult = CheckResult(
        CheckId.CLOCK,
        if (nowMillis < EARLIEST_SANE_MILLIS) CheckStatus.WARN else CheckStatus.PASS,
    )

    /**
     * LOW_STORAGE_BYTES is 104,857,600. For example, 50 MiB (52,428,800 bytes) warns, while
     * exactly 100 MiB passes.
     */
    fun storage(freeBytes: Long): CheckResult = when {
        freeBytes < LOW_STORAGE_BYTES -> CheckResult(
            CheckId.STORAGE, CheckStatus.WARN, fix = CheckFix.OpenStorageSettings,
        )
        else -> CheckResult(CheckId.STORAGE, CheckStatus.PASS)
    }

    /**
     * Below API 29 ownerUid is unavailable, so any VPN transport counts, including one owned by
     * this app. From API 29 on, VPNs whose owner uid is this process's uid are excluded.
     */
    private fun otherVpn(context: Context): CheckResult {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val otherActive = runCatching {
            // A null ConnectivityManager yields false through the elvis operator, and any
            // exception yields false through getOrDefault. Both give PASS.
            connectivity?.allNetworks?.any { network ->
                val caps = connectivity.getNetworkCapabilities(network) ?: return@any false
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                        caps.ownerUid != android.os.Process.myUid())
            } ?: false
        }.getOrDefault(false)
        return CheckResult(
            CheckId.OTHER_VPN,
            if (otherActive) CheckStatus.WARN else CheckStatus.PASS,
            fix = if (otherActive) CheckFix.OpenVpnSettings else null,
        )
    }

    /**
     * Warns when the joined Wi-Fi network carries the name of a paired or known phone, i.e. the unit
     * is on that phone's hotspot.
     */
    fun phoneHotspot(joinedSsid: String?, phoneNames: List<String>): CheckResult {
        // Quotes are stripped only when they surround the whole name. For example, "\"MyPhone\""
        // becomes MyPhone, while "<unknown ssid>" or an empty name becomes null, so the result is
        // PASS.
        val ssid = joinedSsid?.trim()?.removeSurrounding("\"")?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" }
        // Phone names are trimmed and compared ignoring case, and blank names are skipped. For
        // example, " myphone " matches the SSID MyPhone.
        val collides = ssid != null &&
            phoneNames.any { it.isNotBlank() && it.trim().equals(ssid, ignoreCase = true) }
        // apps carries the colliding SSID as a single entry, and is empty on PASS.
        return CheckResult(
            CheckId.PHONE_HOTSPOT,
            if (collides) CheckStatus.WARN else CheckStatus.PASS,
            fix = if (collides) CheckFix.OpenWifiSettings else null,
            apps = listOfNotNull(if (collides) ssid else null),
        )
    }

    /**
     * Without location permission the platform reports "<unknown ssid>", which [phoneHotspot] ignores.
     */
    private fun joinedSsid(app: Context): String? = runCatching {
        // Any exception here yields null, which phoneHotspot treats as no joined network.
        val wifi = app.applicationContext.getSystemService(WifiManager::class.java)
        wifi?.connectionInfo?.ssid
    }.getOrNull()

    /**
     * The fragments are all lowercase, so lowercasing the name makes both tests case-insensitive.
     * For example, "com.example.ScreenMirror" matches through "screenmirror".
     */
    fun isCompeting(packageName: String): Boolean {
        val name = packageName.lowercase()
        return name in COMPETING_PACKAGES || COMPETING_FRAGMENTS.any { name.contains(it) }
    }

    /** Failures first, then warnings. */
    fun sorted(results: List<CheckResult>): List<CheckResult> =
        results.sortedBy { it.status.rank() }

    /** Number of FAIL and WARN results. */
    fun problemCount(results: List<CheckResult>): Int =
        results.count { it.status == CheckStatus.FAIL || it.status == CheckStatus.WARN }

    /**
     * A lower rank sorts first. sortedBy is stable, so results with the same status keep
     * evaluate's order; two WARN results, for example, stay as added.
     */
    private fun CheckStatus.rank(): Int = when (this) {
        CheckStatus.FAIL -> 0
        CheckStatus.WARN -> 1
        CheckStatus.INFO -> 2
        CheckStatus.PASS -> 3
    }

    // ---------------------------------------------------------------------------------------------
    // The individual checks
    // ---------------------------------------------------------------------------------------------

    /**
     * An external MFi target reports INFO; for the local target, bundled or installed auth files pass
     * and missing ones fail.
     */
    fun carPlayAuthentication(context: Context, bundled: Boolean = isBundled(context)): CheckResult {
        // If loading the target throws, LOCAL is assumed, which makes the auth files required.
        val target = runCatching { AirPlayPersistence.loadMfiTarget(context) }.getOrDefault(MfiTarget.LOCAL)
        // Installed only when every name in AUTH_FILES is a regular file under
        // noBackupFilesDir/offline-mfi; one missing file makes it false.
        val installed = File(context.noBackupFilesDir, AUTH_DIRECTORY).let { dir ->
            AUTH_FILES.all { File(dir, it).isFile }
        }
        // The order decides the source. A non-local target wins regardless of the files, and
        // bundled is tested before installed, so with both present the source is BUNDLED.
        val source = when {
            target != MfiTarget.LOCAL -> CarPlayAuthSource.EXTERNAL
            bundled -> CarPlayAuthSource.BUNDLED
            installed -> CarPlayAuthSource.INSTALLED
            else -> CarPlayAuthSource.MISSING
        }
        val status = when (source) {
            CarPlayAuthSource.BUNDLED, CarPlayAuthSource.INSTALLED -> CheckStatus.PASS
            CarPlayAuthSource.EXTERNAL -> CheckStatus.INFO
            CarPlayAuthSource.MISSING -> CheckStatus.FAIL
        }
        return CheckResult(CheckId.CARPLAY_AUTHENTICATION, status, authSource = source, mfiTarget = target)
    }

    fun isBundled(context: Context): Boolean {
        // A failed or null asset listing gives an empty set, which means not bundled. Extra files
        // in the directory do not matter because containsAll is used.
        val listed = runCatching { context.assets.list(AUTH_DIRECTORY)?.toSet() ?: emptySet() }
            .getOrDefault(emptySet())
        return listed.containsAll(AUTH_FILES)
    }

    private fun bluetooth(context: Context, inputs: CheckInputs): CheckResult {
        // The adapter is null when the device has no Bluetooth adapter, or when the
        // BluetoothManager service itself is missing.
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val status = when {
            // The INFO branch is tested first, so isEnabled is only read on a non-null adapter. If
            // that read throws, it counts as off and the result is FAIL.
            adapter == null || inputs.bluetooth == BluetoothAvailability.UNSUPPORTED -> CheckStatus.INFO
            // Switched off fails; no adapter at all is only informational.
            runCatching { adapter.isEnabled }.getOrDefault(false) -> CheckStatus.PASS
            else -> CheckStatus.FAIL
        }
        // Only FAIL gets the Bluetooth settings fix; INFO and PASS carry none.
        return CheckResult(
            CheckId.BLUETOOTH,
            status,
            fix = if (status == CheckStatus.FAIL) CheckFix.OpenBluetoothSettings else null,
        )
    }

    fun stereoBluetooth(report: StereoBluetoothReport, overridden: Boolean) = CheckResult(
        CheckId.STEREO_BLUETOOTH,
        status = when (report.classification) {
            // Every classification other than NONE warns. The full report is attached to the
            // result either way.
            StereoBluetooth.NONE -> CheckStatus.PASS
            else -> CheckStatus.WARN
        },
        stereo = report,
        overridden = overridden && report.classification.hasSignals,
    )

    /**
     * An empty list warns with count 0. For example, three phones with one of kind UNKNOWN give
     * PASS, count 3 and unknownCount 1.
     */
    private fun pairedPhones(phones: List<PairedPhone>): CheckResult = when {
        phones.isEmpty() -> CheckResult(
            CheckId.PAIRED_PHONES,
            CheckStatus.WARN,
            fix = CheckFix.OpenBluetoothSettings,
            count = 0,
        )
        else -> CheckResult(
            CheckId.PAIRED_PHONES,
            CheckStatus.PASS,
            count = phones.size,
            unknownCount = phones.count { it.kind == PhoneKind.UNKNOWN },
        )
    }

    /**
     * Paused is tested first, so auto-connect that is both paused and disabled still warns and
     * offers the resume fix.
     */
    private fun autoConnect(inputs: CheckInputs): CheckResult = when {
        inputs.autoConnectPaused -> CheckResult(
            CheckId.AUTO_CONNECT,
            CheckStatus.WARN,
            fix = CheckFix.ResumeAutoConnect,
        )
        !inputs.autoConnectEnabled -> CheckResult(CheckId.AUTO_CONNECT, CheckStatus.INFO)
        else -> CheckResult(CheckId.AUTO_CONNECT, CheckStatus.PASS)
    }

    /**
     * The first of [permissions] decides whether the check passes; all of them are requested together
     * when it fails.
     */
    private fun permission(
        context: Context,
        id: CheckId,
        failStatus: CheckStatus,
        vararg permissions: String,
    ): CheckResult {
        // At least one permission must be passed, or first() throws. A grant of the first
        // permission passes even when the others are denied.
        val granted = context.checkSelfPermission(permissions.first()) == PackageManager.PERMISSION_GRANTED
        // Only permissions the manifest declares are requested.
        val requestable = permissions.filter { declared(context, it) }
        // Each call in evaluate follows a check that the first permission is requested, so
        // requestable contains at least that one.
        return when {
            granted -> CheckResult(id, CheckStatus.PASS)
            else -> CheckResult(id, failStatus, fix = CheckFix.RequestPermissions(requestable))
        }
    }

    /**
     * Each call queries the package manager again instead of reusing evaluate's set.
     */
    private fun declared(context: Context, permission: String): Boolean =
        permission in requestedPermissions(context)

    /**
     * A failed lookup or a null requestedPermissions array both give an empty set.
     */
    private fun requestedPermissions(context: Context): Set<String> = runCatching {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.toSet()
    }.getOrNull() ?: emptySet()
}
