/*
 * Works out the head unit's own hotspot name, passphrase, security and channel by trying several
 * system sources in turn and merging them with values the user saved. read walks the sources
 * lazily, in order: SoftApConfiguration, the legacy WifiConfiguration, Settings keys, system
 * properties, and a scan match on wlan1's MAC. The first SSID it finds sets the identity, and a
 * later source counts only if it reports that same SSID. resolve passes the live result to select,
 * which falls back to the saved values. Every source catches its own failures and returns null, so
 * one broken source does not stop the others.
 */
package com.evtavan.openheadunit.connection

import android.content.ContentResolver
import android.content.Context
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import java.net.NetworkInterface

/**
 * Reads the head unit's own hotspot (SoftAP) credentials from whichever source exposes them.
 */
object JaecooSoftApCredentials {
    /**
     * The sequence is lazy, so a source runs only when the loop asks for it and an early return
     * skips the rest. A candidate with the identity's SSID and a passphrase that passes usable is
     * returned at once, and the identity can pass this check itself. If none passes, the identity
     * is returned with its passphrase cleared, so callers never get a key that failed usable.
     */
    fun read(context: Context, log: (String) -> Unit = {}): Snapshot? {
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        val candidates = sequence {
            yield(softAp(wifi, log))
            yield(legacyAp(wifi, log))
            yield(settings(context, log))
            yield(properties(log))
            yield(scanSsid(wifi, log))
        }.filterNotNull()

        // The first source that reports an SSID fixes the identity; later sources may only supply its passphrase.
        var identity: Snapshot? = null
        for (candidate in candidates) {
            if (identity == null) {
                identity = candidate
            }
            if (candidate.ssid == identity?.ssid && usable(candidate.passphrase)) return candidate
        }
        return identity?.copy(passphrase = null)
    }

    fun resolve(
        context: Context,
        savedSsid: String?,
        savedPassphrase: String?,
        savedSecurity: ManualHotspotSecurity,
        log: (String) -> Unit = {}
    ): Snapshot? {
        val live = read(context, log)
        return select(
            live = live,
            savedSsid = savedSsid,
            savedPassphrase = savedPassphrase,
            savedSecurity = savedSecurity
        )
    }

    /**
     * The live SSID wins over the saved one, and a saved SSID is trimmed and ignored when empty.
     * If neither exists the result is null. A saved passphrase is used only when it passes usable
     * and the trimmed saved SSID equals the chosen SSID. The source string records the mix: live
     * "Settings:softap_ssid" plus a saved key gives "Settings:softap_ssid+manual".
     */
    internal fun select(
        live: Snapshot?,
        savedSsid: String?,
        savedPassphrase: String?,
        savedSecurity: ManualHotspotSecurity
    ): Snapshot? {
        val ssid = live?.ssid ?: savedSsid?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (live?.passphrase != null && usable(live.passphrase)) return live
        val savedKey = savedPassphrase?.takeIf { usable(it) && ssid == savedSsid?.trim() }
        return Snapshot(
            ssid = ssid,
            passphrase = savedKey,
            security = live?.security ?: savedSecurity,
            channel = live?.channel,
            source = if (live == null) "manual" else "${live.source}${if (savedKey != null) "+manual" else ""}"
        )
    }

    /**
     * getSoftApConfiguration is looked up by reflection and gated at API 30. The return null
     * statements inside runCatching leave softAp itself, because the lambda is inline. An empty
     * passphrase becomes null, and a missing security type leaves security null.
     */
    internal fun softAp(wifi: WifiManager?, log: (String) -> Unit): Snapshot? {
        if (wifi == null || Build.VERSION.SDK_INT < 30) return null
        return runCatching {
            val method = WifiManager::class.java.getMethod("getSoftApConfiguration")
            val config = method.invoke(wifi) as? SoftApConfiguration
            if (config == null) {
                log("jaecoo softap credentials: getSoftApConfiguration returned null")
                return null
            }
            val ssid = softApSsid(config)?.takeIf { it.isNotBlank() } ?: run {
                log("jaecoo softap credentials: SoftApConfiguration has no SSID")
                return null
            }
            val passphrase = runCatching {
                SoftApConfiguration::class.java.getMethod("getPassphrase").invoke(config) as? String
            }.getOrNull()?.takeIf { it.isNotEmpty() }
            val rawSecurity = runCatching {
                SoftApConfiguration::class.java.getMethod("getSecurityType").invoke(config) as? Int
            }.getOrNull()
            Snapshot(
                ssid = ssid,
                passphrase = passphrase,
                security = securityOfSoftAp(rawSecurity),
                channel = softApChannel(config),
                source = "SoftApConfiguration"
            )
        }.onFailure { error ->
            log("jaecoo softap credentials: getSoftApConfiguration failed ${error.javaClass.simpleName}:${error.message ?: error.cause?.javaClass?.simpleName.orEmpty()}")
        }.getOrNull()
    }

    /**
     * Prefers the plain SSID; on API 33+ falls back to the reflectively read WifiSsid, first via its bytes,
     * then via its string form.
     */
    private fun softApSsid(config: SoftApConfiguration): String? {
        config.ssid?.takeIf { it.isNotBlank() }?.let { return it }
        if (Build.VERSION.SDK_INT < 33) return null
        return runCatching {
            val wifiSsid = SoftApConfiguration::class.java.getMethod("getWifiSsid").invoke(config) ?: return null
            val getBytes = wifiSsid.javaClass.methods.firstOrNull { it.name == "getBytes" && it.parameterTypes.isEmpty() }
            (getBytes?.invoke(wifiSsid) as? ByteArray)?.toString(Charsets.UTF_8)?.trim()?.takeIf { it.isNotEmpty() }
                ?: wifiSsid.toString().trim().trim('"').takeIf { it.isNotEmpty() && it != "null" }
        }.getOrNull()
    }

    /**
     * On API 36+ the first entry of the channels map is used. Older levels read getChannel
     * reflectively and keep it only if it is positive, so 0 becomes null.
     */
    private fun softApChannel(config: SoftApConfiguration): Int? = runCatching {
        if (Build.VERSION.SDK_INT >= 36) {
            config.channels.takeIf { it.size() > 0 }?.valueAt(0)
        } else {
            (SoftApConfiguration::class.java.getMethod("getChannel").invoke(config) as? Number)?.toInt()?.takeIf { it > 0 }
        }
    }.getOrNull()

    @Suppress("DEPRECATION")
    internal fun legacyAp(wifi: WifiManager?, log: (String) -> Unit): Snapshot? {
        if (wifi == null) return null
        return runCatching {
            val method = WifiManager::class.java.getMethod("getWifiApConfiguration")
            val config = method.invoke(wifi) as? android.net.wifi.WifiConfiguration
            val ssid = config?.SSID.unquote()?.takeIf { it.isNotBlank() } ?: run {
                log("jaecoo softap credentials: getWifiApConfiguration unavailable")
                return null
            }
            // The WPA_PSK bit is checked first, so it wins over NONE. An empty key-management set,
            // or only the NONE bit, means OPEN. Any other combination falls back to WPA2.
            val security = when {
                config?.allowedKeyManagement?.get(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_PSK) == true -> ManualHotspotSecurity.WPA2
                config?.allowedKeyManagement?.cardinality() == 0 -> ManualHotspotSecurity.OPEN
                config?.allowedKeyManagement?.get(android.net.wifi.WifiConfiguration.KeyMgmt.NONE) == true -> ManualHotspotSecurity.OPEN
                else -> ManualHotspotSecurity.WPA2
            }
            // apChannel is read as a field through reflection, and non-positive values become
            // null.
            val channel = runCatching {
                WifiConfiguration::class.java.getField("apChannel").getInt(config)
            }.getOrNull()?.takeIf { it > 0 }
            Snapshot(ssid, config?.preSharedKey.unquote(), security, channel = channel, source = "WifiConfiguration")
        }.onFailure { error ->
            log("jaecoo softap credentials: getWifiApConfiguration failed ${error.javaClass.simpleName}")
        }.getOrNull()
    }

    /**
     * Key pairs are tried in order, and wifi_ap_ssid is paired with two spellings of the password
     * key. Only the passphrase length goes to the log. The first pair with an SSID is kept as the
     * fallback even if its passphrase fails usable. read then strips such a passphrase when
     * nothing better turns up.
     */
    internal fun settings(context: Context, log: (String) -> Unit): Snapshot? {
        val resolver = context.applicationContext.contentResolver
        val candidates = listOf(
            "wifi_ap_ssid" to "wifi_ap_passwd",
            "wifi_ap_ssid" to "wifi_ap_password",
            "softap_ssid" to "softap_passwd",
            "tether_ssid" to "tether_passwd"
        )
        var firstUnsafe: Snapshot? = null
        for ((nameKey, passwordKey) in candidates) {
            val ssid = settingsString(resolver, nameKey)?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            val passphrase = settingsString(resolver, passwordKey)?.takeIf { it.isNotEmpty() }
            log("jaecoo softap credentials: Settings key=$nameKey ssid=$ssid passphraseLen=${passphrase?.length ?: 0}")
            val candidate = Snapshot(ssid, passphrase, ManualHotspotSecurity.WPA2, null, "Settings:$nameKey")
            if (firstUnsafe == null) {
                firstUnsafe = candidate
            }
            if (candidate.ssid == firstUnsafe?.ssid && usable(passphrase)) return candidate
        }
        return firstUnsafe
    }

    /** Looks the key up in Settings.Global, then Settings.System, then Settings.Secure. */
    private fun settingsString(resolver: ContentResolver, name: String): String? =
        runCatching { Settings.Global.getString(resolver, name) }.getOrNull()
            ?: runCatching { Settings.System.getString(resolver, name) }.getOrNull()
            ?: runCatching { Settings.Secure.getString(resolver, name) }.getOrNull()

    /**
     * SystemProperties.get is called reflectively with "" as the default, so an unset key reads as
     * empty and is skipped. Unlike settings, the first pair with an SSID is returned whatever its
     * password holds, and the password is trimmed.
     */
    internal fun properties(log: (String) -> Unit): Snapshot? {
        val get = runCatching {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java, String::class.java)
        }.getOrNull() ?: return null
        val candidates = listOf(
            "persist.sys.softap.ssid" to "persist.sys.softap.pwd",
            "persist.vendor.wifi.softap.ssid" to "persist.vendor.wifi.softap.pwd",
            "ro.wifi.ap.ssid" to "ro.wifi.ap.password"
        )
        for ((nameKey, passwordKey) in candidates) {
            val ssid = runCatching { get.invoke(null, nameKey, "") as? String }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            val password = runCatching { get.invoke(null, passwordKey, "") as? String }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            log("jaecoo softap credentials: property $nameKey=$ssid passphraseLen=${password?.length ?: 0}")
            return Snapshot(ssid, password, ManualHotspotSecurity.WPA2, null, "prop:$nameKey")
        }
        return null
    }

    /**
     * Finds the hotspot's SSID by matching wlan1's hardware address against scan results. The
     * address is formatted as lowercase colon-separated hex and compared case-insensitively. A
     * missing interface, a denied scan or a null result list returns null. No passphrase can come
     * from a scan.
     */
    internal fun scanSsid(wifi: WifiManager?, log: (String) -> Unit): Snapshot? {
        if (wifi == null) return null
        val mac = runCatching {
            NetworkInterface.getByName("wlan1")?.hardwareAddress
        }.getOrNull() ?: return null
        val bssid = mac.joinToString(":") { "%02x".format(it) }
        val scan = try {
            wifi.getScanResults()
        } catch (e: SecurityException) {
            return null
        } ?: return null
        val match = scan.firstOrNull { it.BSSID.equals(bssid, ignoreCase = true) && it.SSID.isNotBlank() } ?: return null
        log("jaecoo softap credentials: scan matched BSSID=$bssid ssid=${match.SSID}")
        return Snapshot(match.SSID, null, ManualHotspotSecurity.WPA2, channel = frequencyToChannel(match.frequency), source = "scan:wlan1")
    }

    /**
     * Examples: 2437 MHz gives (2437-2407)/5 = 6, and 5180 MHz gives (5180-5000)/5 = 36.
     * Frequencies outside both ranges, or results that are not positive, give null.
     */
    private fun frequencyToChannel(frequencyMhz: Int): Int? = when (frequencyMhz) {
        in 2400..2500 -> ((frequencyMhz - 2407) / 5).takeIf { it > 0 }
        in 5000..5895 -> ((frequencyMhz - 5000) / 5).takeIf { it > 0 }
        else -> null
    }

    /**
     * A null raw value keeps security unknown. Any value not listed falls back to WPA2.
     */
    private fun securityOfSoftAp(raw: Int?): ManualHotspotSecurity? = when (raw) {
        null -> null
        0 -> ManualHotspotSecurity.OPEN
        1 -> ManualHotspotSecurity.WPA2
        2 -> ManualHotspotSecurity.WPA3_TRANSITION
        3 -> ManualHotspotSecurity.WPA3
        else -> ManualHotspotSecurity.WPA2
    }

    /** Legacy configuration strings may be quoted; strips one pair of surrounding quotes. */
    private fun String?.unquote(): String? {
        // Blank input becomes null. A lone quote character is kept, because stripping needs at
        // least two characters. For example, "\"Car\"" becomes Car.
        val value = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return if (value.length >= 2 && value.startsWith('"') && value.endsWith('"')) value.substring(1, value.length - 1) else value
    }

    /**
     * A passphrase counts only if it has 8 to 63 characters and is not made entirely of asterisks.
     * So "********" is rejected and "pass1234" is accepted.
     */
    private fun usable(value: String?) = value != null && value.length in 8..63 && value.any { it != '*' }

    enum class ManualHotspotSecurity { OPEN, WPA2, WPA3_TRANSITION, WPA3 }

    data class Snapshot(
        val ssid: String,
        val passphrase: String?,
        val security: ManualHotspotSecurity?,
        val channel: Int?,
        val source: String
    ) {
        /**
         * True for any non-empty passphrase, even one that usable would reject.
         */
        val hasPassphrase: Boolean get() = !passphrase.isNullOrEmpty()
    }
}
