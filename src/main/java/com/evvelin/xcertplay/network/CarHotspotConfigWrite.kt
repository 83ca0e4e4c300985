package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

/**
 * Writes the given credentials into the car's hotspot configuration.
 *
 * Path by SDK:
 *
 * - Android 7.1 (25): `WifiManager.setWifiApConfiguration`, reached by
 *   reflection, with a read-back to confirm the write.
 * - Android 11+ (30): a shell command run over local ADB.
 *
 * Only open and WPA2 hotspots are written; anything else is skipped with a
 * diagnostic.
 */
internal object CarHotspotConfigWrite {

    /** Whether this setup app has built-in write access for that Android version. */
    fun supported(sdk: Int = Build.VERSION.SDK_INT): Boolean = when {
        // Only API 25 matches; APIs 26 through 29 are unsupported.
        sdk == Build.VERSION_CODES.N_MR1 -> true
        sdk >= Build.VERSION_CODES.R -> true
        else -> false
    }

    /**
     * Writes [credentials] to the car hotspot's configuration.
     * [deadline] bounds the ADB round trip; it is ignored on the 7.1 path.
     */
    fun write(
        context: Context,
        credentials: HotspotCredentials,
        deadline: Long = Long.MAX_VALUE,
        isCancelled: () -> Boolean = { false },
        sdk: Int = Build.VERSION.SDK_INT,
        log: (String) -> Unit,
    ): WriteOutcome {
        if (!supported(sdk)) {
            log("car hotspot config: unsupported Android $sdk")
            return WriteOutcome(Result.UNSUPPORTED_SDK)
        }
        if (credentials.security != ManualHotspotSecurity.OPEN &&
            credentials.security != ManualHotspotSecurity.WPA2
        ) {
            // Only open and WPA2 hotspots are rewritten.
            log("car hotspot config: a ${credentials.security} hotspot is not rewritten")
            return WriteOutcome(Result.SKIPPED)
        }
        // This check applies on both paths, not only the shell path.
        if (listOf(credentials.ssid, credentials.passphrase)
                .any { '\n' in it || '\r' in it }
        ) {
            // Credentials with a line break are not written.
            log("car hotspot config: credentials contain a line break")
            return WriteOutcome(Result.SKIPPED)
        }
        // Past supported(), this branch is taken only for exactly 7.1.
        return if (sdk <= Build.VERSION_CODES.N_MR1) {
            writeWithApp(context, credentials, log)
        } else {
            writeWithAdb(context, credentials, deadline, isCancelled, log)
        }
    }

    private fun writeWithApp(
        context: Context,
        credentials: HotspotCredentials,
        log: (String) -> Unit,
    ): WriteOutcome {
        val wifi = context.applicationContext
            .getSystemService(WifiManager::class.java)
            ?: run {
                log("car hotspot config: no Wi-Fi manager")
                return WriteOutcome(Result.FAILED)
            }
        return writeApp(
            credentials = credentials,
            newConfig = { WifiConfiguration() },
            write = { config ->
                WifiManager::class.java
                    .getMethod("setWifiApConfiguration", WifiConfiguration::class.java)
                    .invoke(wifi, config) as? Boolean
            },
            readBack = {
                WifiManager::class.java.getMethod("getWifiApConfiguration")
                    .invoke(wifi) as? WifiConfiguration
            },
            log = log,
        )
    }

    /** The 7.1 write with the framework calls injected. */
    internal fun writeApp(
        credentials: HotspotCredentials,
        newConfig: () -> WifiConfiguration,
        write: (WifiConfiguration) -> Boolean?,
        readBack: () -> WifiConfiguration?,
        log: (String) -> Unit,
    ): WriteOutcome {
        return try {
            // The current config is read before writing. It drives the open-hotspot rejection,
            // name keeping, and the hidden, band and channel carry-over.
            val current = readBack()
            val target = when {
                // An open hotspot must not overwrite a secured car
                // configuration.
                credentials.security == ManualHotspotSecurity.OPEN &&
                    isSecured(current) -> {
                    log("car hotspot config: an open hotspot does not overwrite the car's password")
                    return WriteOutcome(Result.OPEN_REJECTED)
                }
                // Without rename the car keeps its current name, as long as
                // a non-blank name could be read back.
                !credentials.rename &&
                    current != null && current.SSID.isNullOrBlank().not() ->
                    credentials.copy(ssid = current.SSID)
                else -> credentials
            }
            val config = newConfig()
            applyTo(config, target)
            if (current != null) {
                // The hidden flag is carried over unchanged.
                config.hiddenSSID = current.hiddenSSID
                // The current band and channel are kept, unless 5 GHz was
                // asked for and the car is not on 5 GHz yet.
                val currentBand = current.javaClass.getField("apBand").getInt(current)
                // This is a static field, so getInt takes null.
                val fiveGhz = WifiConfiguration::class.java.getField("AP_BAND_5GHZ").getInt(null)
                // applyTo has already set the 5 GHz band. This restores the car's band and
                // channel, unless 5 GHz was asked for and the car is elsewhere. If 5 GHz was asked
                // for and the car is already on 5 GHz, the current channel is kept too.
                if (credentials.band != ManualHotspotBand.GHZ_5 || currentBand == fiveGhz) {
                    config.javaClass.getField("apBand").setInt(config, currentBand)
                    config.javaClass.getField("apChannel")
                        .setInt(config, current.javaClass.getField("apChannel").getInt(current))
                }
            }
            // Only an explicit false counts as rejection. A null or non-Boolean result falls
            // through, and the read-back decides.
            if (write(config) == false) {
                log("car hotspot config: the framework rejected the configuration")
                return WriteOutcome(Result.FAILED)
            }
            // The read-back confirms that the write actually took.
            val saved = readBack()
            if (saved == null) {
                log("car hotspot config: no configuration to read back")
                return WriteOutcome(Result.FAILED)
            }
            // This compares against target, not credentials, so a kept car name still matches.
            if (matches(saved, target)) {
                WriteOutcome(Result.WRITTEN, target.ssid)
            } else {
                log("car hotspot config: readback does not match the written credentials")
                WriteOutcome(Result.FAILED)
            }
        } catch (error: Exception) {
            // Reflection lookups, including the missing fields applyTo declares, and anything
            // thrown by write or readBack all end as FAILED.
            log("car hotspot config: app write failed ${CarHotspotTethering.describe(error)}")
            WriteOutcome(Result.FAILED)
        }
    }

    /**
     * Whether a config looks like a secured network: key management other
     * than NONE set, or a configured passphrase. A missing config counts as
     * not secured.
     */
    internal fun isSecured(config: WifiConfiguration?): Boolean {
        if (config == null) return false
        // NONE marks the config as open even if a passphrase is also stored. Otherwise, any key
        // management bit or a non-empty passphrase makes it secured.
        if (config.allowedKeyManagement[WifiConfiguration.KeyMgmt.NONE]) return false
        return !config.preSharedKey.isNullOrEmpty() ||
            !config.allowedKeyManagement.isEmpty
    }

    /** Writes [credentials] into [config] without touching other fields. */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    internal fun applyTo(config: WifiConfiguration, credentials: HotspotCredentials) {
        config.SSID = credentials.ssid
        if (credentials.security == ManualHotspotSecurity.WPA2) {
            // Existing key management bits are not cleared; only WPA2_PSK is added.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK)
            config.preSharedKey = credentials.passphrase
        }
        // An open hotspot leaves key management untouched.
        if (credentials.band == ManualHotspotBand.GHZ_5) {
            config.javaClass.getField("apBand")
                .set(config, WifiConfiguration::class.java.getField("AP_BAND_5GHZ").getInt(null))
        }
    }

    /** Whether a read-back configuration reflects the written credentials. */
    internal fun matches(saved: WifiConfiguration?, credentials: HotspotCredentials): Boolean {
        if (saved == null) return false
        val securityMatches = when (credentials.security) {
            ManualHotspotSecurity.WPA2 ->
                saved.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA2_PSK] &&
                    saved.preSharedKey == credentials.passphrase
            // An open network holds no key management, or only NONE.
            ManualHotspotSecurity.OPEN ->
                saved.allowedKeyManagement.cardinality() == 0 ||
                    saved.allowedKeyManagement[WifiConfiguration.KeyMgmt.NONE]
            else -> false
        }
        return securityMatches && saved.SSID == credentials.ssid
    }

    private fun writeWithAdb(
        context: Context,
        credentials: HotspotCredentials,
        deadline: Long,
        isCancelled: () -> Boolean,
        log: (String) -> Unit,
    ): WriteOutcome {
        // Kept so that a cancellation can abort the pending ADB operations.
        val adbRef = AtomicReference<LocalAdb>()
        // It is set inside the bounded block and read after it returns.
        val outcome = AtomicReference<WriteOutcome>()
        CarHotspotAdbFallback.bounded(
            deadline,
            isCancelled,
            { adbRef.get()?.cancelPendingOperations() },
        ) {
            // The instance is published before connect, so the cancel callback can reach it while
            // connecting. use closes it on every exit.
            LocalAdb(AdbKeys.load(context)).also(adbRef::set).use { adb ->
                val access = when {
                    // Cancellation, interruption or a passed deadline yields null access. That
                    // ends as ADB_UNAVAILABLE without the access log below.
                    isCancelled() ||
                        Thread.currentThread().isInterrupted ||
                        System.nanoTime() >= deadline -> null
                    else -> adb.connect(false)
                }
                if (access != null && access != LocalAdb.Access.READY) {
                    log("car hotspot config: ADB access=$access")
                }
                if (access != LocalAdb.Access.READY) {
                    outcome.set(WriteOutcome(Result.ADB_UNAVAILABLE))
                    false
                } else {
                    // This converts the remaining nanoseconds to milliseconds, clamped to 1–30 s.
                    // With 2.5 s left the timeout is 2500; with 200 ms left, or past the deadline,
                    // it is 1000; with the default deadline of Long.MAX_VALUE it is 30000.
                    val timeoutMs = ((deadline - System.nanoTime()) / 1_000_000L)
                        .coerceIn(1_000L, 30_000L).toInt()
                    outcome.set(
                        writeAdb(
                            { command, millis, input -> adb.shell(command, millis, input) },
                            context.applicationInfo.sourceDir,
                            credentials,
                            timeoutMs,
                            log,
                        ),
                    )
                    // The block yields true only when the write succeeded.
                    outcome.get()?.result == Result.WRITTEN
                }
            }
        }
        // outcome stays null if the block never ran or was cut off before setting it.
        return outcome.get() ?: WriteOutcome(Result.FAILED).also {
            log("car hotspot config: ADB write did not finish")
        }
    }

    /**
     * Writes [credentials] through [shell] and interprets the reply. The
     * passphrase goes over stdin, prefixed by its byte length and a newline.
     */
    internal fun writeAdb(
        shell: (String, Int, ByteArray?) -> String?,
        apk: String,
        credentials: HotspotCredentials,
        timeoutMillis: Int,
        log: (String) -> Unit,
    ): WriteOutcome {
        // The length prefix counts UTF-8 bytes, not characters. For example, "secret12" is sent as
        // "8\nsecret12", and a passphrase of "é" is sent with the prefix "2".
        val stdin = credentials.passphrase.toByteArray(Charsets.UTF_8).let { passphrase ->
            ("${passphrase.size}\n").toByteArray(Charsets.UTF_8) + passphrase
        }
        val status = shell(
            CarHotspotStartMain.apConfigCommand(apk, credentials),
            timeoutMillis,
            stdin,
        )
        val reply = CarHotspotStartMain.parseApConfig(status)
        return when {
            reply != null && CarHotspotStartMain.apConfigAccepted(reply) ->
                WriteOutcome(Result.WRITTEN, CarHotspotStartMain.apConfigSsid(reply))
            // The shell path reports the same open-over-secured refusal as the 7.1 path.
            reply == "error open" -> WriteOutcome(Result.OPEN_REJECTED)
            else -> {
                log("car hotspot config: shell write failed: ${reply ?: "no reply"}")
                WriteOutcome(Result.FAILED)
            }
        }
    }

    /** What the rewrite achieved or why it was skipped. */
    enum class Result(val diagnostic: String) {
        WRITTEN("car hotspot configuration written"),
        SKIPPED("car hotspot configuration write skipped"),
        UNSUPPORTED_SDK("this Android version does not allow writing the car hotspot configuration"),
        ADB_UNAVAILABLE("ADB access is missing for the car hotspot configuration write"),
        FAILED("the car hotspot configuration write failed"),
        OPEN_REJECTED("an open hotspot does not overwrite the car's password"),
    }

    /**
     * ssid is set only for WRITTEN, and then it is the name actually saved.
     */
    data class WriteOutcome(val result: Result, val ssid: String? = null)
}
