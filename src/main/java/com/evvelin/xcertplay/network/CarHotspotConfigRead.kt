/*
 * Gates on CarHotspotConfigWrite.supported, then picks one of two read paths by SDK level and
 * funnels both into savedCredentials, which checks the raw SSID, passphrase and security together.
 * The app path reads a WifiConfiguration by reflection and derives security from its
 * key-management bits. The ADB path runs a shell command that CarHotspotStartMain builds and
 * parses, all under one deadline shared by connecting and reading.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import java.util.concurrent.atomic.AtomicReference

/**
 * Reads the car's saved hotspot credentials (SSID, passphrase, security): through
 * the app's WifiManager up to API 25, over a local ADB shell above. The outcome
 * carries no credentials for an unsupported SDK, an unsupported security mode or
 * any read failure.
 */
object CarHotspotConfigRead {

    /**
     * UNSUPPORTED_SDK comes only from the SDK gate, ADB_UNAVAILABLE only when the ADB connection
     * is not READY, and UNAVAILABLE from every other failure.
     */
    enum class Reason {
        UNSUPPORTED_SDK,
        ADB_UNAVAILABLE,
        UNAVAILABLE
    }

    /**
     * Every Outcome built here sets either credentials or reason, never both; access is set only
     * with ADB_UNAVAILABLE, and is null there if the deadline passed before connecting.
     */
    data class Outcome(
        val credentials: CarHotspotSavedCredentials? = null,
        val reason: Reason? = null,
        val access: LocalAdb.Access? = null
    )

    fun read(
        context: Context,
        sdk: Int = Build.VERSION.SDK_INT,
        mayAsk: Boolean = false,
        log: (String) -> Unit
    ): Outcome {
        if (!CarHotspotConfigWrite.supported(sdk)) {
            log("car hotspot config: unsupported Android $sdk")
            return Outcome(reason = Reason.UNSUPPORTED_SDK)
        }
        /**
         * API 25 and below reads in-process; above, the app's own APK path is passed so the shell
         * command can be built around it.
         */
        return if (sdk <= 25) {
            readWithApp(context, log)
        } else {
            val adb = LocalAdb(AdbKeys.load(context))
            val apk = context.applicationInfo.sourceDir
            readWithAdb(adb, apk, mayAsk, log)
        }
    }

    private fun readWithApp(context: Context, log: (String) -> Unit): Outcome {
        val wifi = context.applicationContext
            .getSystemService(WifiManager::class.java)
        if (wifi == null) {
            log("car hotspot config: no Wi-Fi manager")
            return Outcome(reason = Reason.UNAVAILABLE)
        }
        // getWifiApConfiguration is hidden, so it is reached by reflection.
        return readApp({
            WifiManager::class.java.getMethod("getWifiApConfiguration")
                .invoke(wifi) as? WifiConfiguration
        }, log)
    }

    internal fun readAdb(
        shell: (String, Int) -> String,
        apk: String,
        timeoutMillis: Int,
        log: (String) -> Unit
    ): Outcome {
        val reply = shell(
            CarHotspotStartMain.apConfigReadCommand(apk),
            timeoutMillis
        )
        val parsed = CarHotspotStartMain.parseApConfigRead(reply)
        // Both a missing parse (logged as "no reply") and a reply not starting with "ok" end as
        // UNAVAILABLE.
        if (parsed == null || !parsed.startsWith("ok")) {
            log("car hotspot config: shell read failed: ${parsed ?: "no reply"}")
            return Outcome(reason = Reason.UNAVAILABLE)
        }
        // A security number that securityOf cannot map arrives as null, which savedCredentials
        // rejects as an unsupported mode.
        return savedCredentials(
            CarHotspotStartMain.apConfigSsid(parsed),
            CarHotspotStartMain.apConfigPassphrase(parsed),
            CarHotspotStartMain.apConfigSecurity(parsed)?.let { securityOf(it) },
            log
        )?.let { Outcome(credentials = it) }
            ?: Outcome(reason = Reason.UNAVAILABLE)
    }

    // Soft AP security types: 0 open, 1 WPA2-PSK, 2 WPA3-SAE transition, 3 WPA3-SAE.
    internal fun securityOf(securityType: Int): ManualHotspotSecurity? = when (securityType) {
        // Any number outside 0 to 3 yields null.
        0 -> ManualHotspotSecurity.OPEN
        1 -> ManualHotspotSecurity.WPA2
        2 ->
            ManualHotspotSecurity.WPA3_TRANSITION
        3 ->
            ManualHotspotSecurity.WPA3
        else -> null
    }

    private fun savedCredentials(
        ssid: String?,
        passphrase: String,
        security: ManualHotspotSecurity?,
        log: (String) -> Unit
    ): CarHotspotSavedCredentials? {
        // The checks run in this order, so a config with a blank SSID is logged as nameless even
        // when its security is also unknown.
        if (ssid.isNullOrBlank()) {
            log("car hotspot config: the car saved no hotspot name")
            return null
        }
        if (security == null) {
            log("car hotspot config: the car saved an unsupported security mode")
            return null
        }
        // The open check uses isNotEmpty and the secured check uses isBlank, so a passphrase of "
        // " is rejected in both cases.
        if (security == ManualHotspotSecurity.OPEN && passphrase.isNotEmpty()) {
            log("car hotspot config: an open hotspot with a passphrase")
            return null
        }
        if (security != ManualHotspotSecurity.OPEN && passphrase.isBlank()) {
            log("car hotspot config: a secured hotspot without a passphrase")
            return null
        }
        return CarHotspotSavedCredentials(ssid, passphrase, security)
    }

    /**
     * Maps the saved access point configuration returned by [read] to credentials.
     */
    internal fun readApp(
        read: () -> WifiConfiguration?,
        log: (String) -> Unit
    ): Outcome {
        return try {
            val config = read()
            val keyManagement = config?.allowedKeyManagement
            val ssid = config?.SSID
            val passphrase = config?.preSharedKey.orEmpty()
            val security = when {
                // A null config leaves both ssid and keyManagement null, and the SSID check
                // reports it first.
                keyManagement == null -> null
                // 4 is the WPA2_PSK key management bit.
                keyManagement[4] ->
                    ManualHotspotSecurity.WPA2
                // Bit 4 is tested before NONE, so a set holding both maps to WPA2, and an empty
                // set counts as open; any other bits alone map to null. This path never yields a
                // WPA3 mode.
                keyManagement.cardinality() == 0 ||
                    keyManagement[WifiConfiguration.KeyMgmt.NONE] ->
                    ManualHotspotSecurity.OPEN
                else -> null
            }
            savedCredentials(ssid, passphrase, security, log)
                ?.let { Outcome(credentials = it) }
                ?: Outcome(reason = Reason.UNAVAILABLE)
        } catch (e: Exception) {
            log("car hotspot config: app read failed ${CarHotspotTethering.describe(e)}")
            Outcome(reason = Reason.UNAVAILABLE)
        }
    }

    internal fun readWithAdb(
        adb: LocalAdb,
        apk: String,
        mayAsk: Boolean,
        log: (String) -> Unit
    ): Outcome {
        // Holds the outcome the action stores, read back once bounded returns.
        val result = AtomicReference<Outcome?>()
        // The budget is 15 s, or 75 s when mayAsk is true, the same flag passed to connect.
        val deadline = System.nanoTime() + 15_000_000_000L + if (mayAsk) {
            60_000_000_000L
        } else {
            0L
        }
        CarHotspotAdbFallback.bounded(
            deadline = deadline,
            isCancelled = { false },
            cancel = adb::cancelPendingOperations,
            action = {
                adb.use {
                    // Once the deadline has passed, connect is skipped and access stays null.
                    val access = if (System.nanoTime() >= deadline) {
                        null
                    } else {
                        adb.connect(mayAsk)
                    }
                    if (access != LocalAdb.Access.READY) {
                        result.set(Outcome(reason = Reason.ADB_UNAVAILABLE, access = access))
                    } else {
                        // The remaining time in ms is clamped to 1000..30000; for example, with
                        // 13.4 s left the shell gets 13400 ms, and with 0.3 s left it still gets
                        // 1000 ms.
                        val timeout = (deadline - System.nanoTime()) / 1_000_000L
                        result.set(readAdb(adb::shell, apk, timeout.coerceIn(1_000L, 30_000L).toInt(), log))
                    }
                    // The action reports true only when credentials were read.
                    result.get()?.credentials != null
                }
            }
        )
        // Reached as UNAVAILABLE when the action never stored an outcome.
        return result.get() ?: Outcome(reason = Reason.UNAVAILABLE).also {
            log("car hotspot config: ADB read did not finish")
        }
    }
}
