package com.privinor.core.settings

import android.content.Context
import android.net.wifi.WifiManager

/**
 * The system's own Wi-Fi settings: the hotspot configuration and saved network passwords. The
 * hotspot calls are hidden or system APIs, reached by reflection; where they are refused the
 * result is empty and, when asked, the config files are read over root.
 */
object SystemWifi {
    enum class Write { APPLIED, NOT_APPLIED }

    private const val SECURITY_WPA2_PSK = 1
    private val SOFT_AP_FILES = listOf(
        "/data/misc/apexdata/com.android.wifi/WifiConfigStoreSoftAp.xml",
        "/data/misc/wifi/WifiConfigStoreSoftAp.xml",
    )
    private val CONFIG_FILES = listOf(
        "/data/misc/apexdata/com.android.wifi/WifiConfigStore.xml",
        "/data/misc/wifi/WifiConfigStore.xml",
    )

    /** The hotspot's name and password; empty fields when unknown. [root] allows the root fallback. */
    fun readHotspot(context: Context, root: Boolean): WifiDetails {
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        val viaApi = runCatching {
            val config = WifiManager::class.java.getMethod("getSoftApConfiguration").invoke(wifi)!!
            WifiDetails(
                config.javaClass.getMethod("getSsid").invoke(config) as? String ?: "",
                config.javaClass.getMethod("getPassphrase").invoke(config) as? String ?: "",
            )
        }.recoverCatching {
            @Suppress("DEPRECATION")
            val config = WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(wifi)
                as android.net.wifi.WifiConfiguration
            @Suppress("DEPRECATION")
            WifiDetails(config.SSID.orEmpty(), config.preSharedKey.orEmpty())
        }.getOrNull()
        if (viaApi != null && viaApi.ssid.isNotEmpty() || !root) return viaApi ?: WifiDetails()
        val xml = rootRead(SOFT_AP_FILES) ?: return viaApi ?: WifiDetails()
        return WifiDetails(xmlString(xml, "WifiSsid") ?: xmlString(xml, "SSID").orEmpty(), xmlString(xml, "Passphrase").orEmpty())
    }

    /** The password of a saved network, read over root; null when unknown or no SSID is given. */
    fun readSavedPassword(ssid: String?): String? {
        if (ssid == null) return null
        val xml = rootRead(CONFIG_FILES) ?: return null
        return xml.split("<Network>").drop(1).firstNotNullOfOrNull { network ->
            if (xmlString(network, "SSID") != ssid) null else xmlString(network, "PreSharedKey")
        }
    }

    /** Sets the hotspot's name and password (WPA2), keeping its other settings. */
    fun writeHotspot(context: Context, details: WifiDetails): Write {
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        val applied = runCatching {
            val current = WifiManager::class.java.getMethod("getSoftApConfiguration").invoke(wifi)!!
            val builder = Class.forName("android.net.wifi.SoftApConfiguration\$Builder")
                .getConstructor(current.javaClass).newInstance(current)
            builder.javaClass.getMethod("setSsid", String::class.java).invoke(builder, details.ssid)
            builder.javaClass.getMethod("setPassphrase", String::class.java, Int::class.javaPrimitiveType)
                .invoke(builder, details.password, SECURITY_WPA2_PSK)
            val config = builder.javaClass.getMethod("build").invoke(builder)
            WifiManager::class.java.getMethod("setSoftApConfiguration", current.javaClass).invoke(wifi, config) == true
        }.recoverCatching {
            @Suppress("DEPRECATION")
            val config = android.net.wifi.WifiConfiguration().apply {
                SSID = details.ssid
                preSharedKey = details.password
            }
            WifiManager::class.java.getMethod("setWifiApConfiguration", config.javaClass).invoke(wifi, config) == true
        }.getOrDefault(false)
        return if (applied) Write.APPLIED else Write.NOT_APPLIED
    }

    private fun rootRead(paths: List<String>): String? =
        paths.firstNotNullOfOrNull { path -> RootMode.run("cat $path")?.takeIf { it.contains("<string") } }

    /** The text of `<string name="[name]">`, with its XML quoting undone. */
    private fun xmlString(xml: String, name: String): String? =
        Regex("<string name=\"$name\">(.*?)</string>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)
            ?.replace("&quot;", "\"")?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&amp;", "&")
            ?.removeSurrounding("\"")
}
