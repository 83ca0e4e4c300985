package com.evtavan.openheadunit.utils

import android.content.Context
import android.net.wifi.WifiManager

object HotspotConfigReader {
    /**
     * SSID and passphrase of the system hotspot, read through the hidden
     * WifiManager.getWifiApConfiguration; null when the platform does not tell.
     */
    fun getSystemHotspotConfig(context: Context): Pair<String, String>? = try {
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        val config = WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(wifi)
        val ssid = config?.javaClass?.getField("SSID")?.get(config) as? String
        val password = config?.javaClass?.getField("preSharedKey")?.get(config) as? String
        if (ssid.isNullOrEmpty()) null else ssid to password.orEmpty()
    } catch (e: Exception) {
        AppLog.w("HotspotConfigReader: ${e.javaClass.simpleName}: ${e.message}")
        null
    }
}
