package com.privinor.core.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.evtavan.openheadunit.utils.HotspotConfigReader
import com.privinor.core.core.Engine
import com.evvelin.xcertplay.network.CarHotspotStatus

/**
 * Reads the live Wi-Fi snapshot for [WifiEnvironment]: ConnectivityManager for
 * the Wi-Fi networks, WifiManager for the joined network, and the system
 * hotspot's configuration while the hotspot is on.
 */
object WifiEnvironmentReader {

    fun read(context: Context, settings: UnifiedSettings? = null): WifiEnvironment {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val networks = cm?.allNetworks.orEmpty()
        val wifiNetworks = networks.count { network ->
            val caps = cm!!.getNetworkCapabilities(network) ?: return@count false
            // A network that also carries VPN transport is not counted, so a VPN over Wi-Fi does
            // not make two Wi-Fi networks.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }

        // Joined network: masked or placeholder SSID/BSSID values read as null.
        val wifiInfo = runCatching {
            // A failure reading the connection info counts as no joined network.
            context.applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo
        }.getOrNull()
        val ssid = wifiInfo?.ssid?.removeSurrounding("\"")
            ?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
        // Uppercased before the match, so a lowercase "aa:bb:cc:dd:ee:ff" passes as
        // "AA:BB:CC:DD:EE:FF".
        val bssid = wifiInfo?.bssid
            ?.uppercase()
            ?.takeIf { it.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")) && it != "02:00:00:00:00:00" }

        // Details of the joined network are only reported when exactly one
        // Wi-Fi network is up; with several, the system's choice is unknown.
        val wifiNetwork = cm?.allNetworks.orEmpty().firstOrNull { network ->
            val caps = cm?.getNetworkCapabilities(network) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        val iface = wifiNetwork?.let { network ->
            runCatching { cm?.getLinkProperties(network)?.interfaceName }.getOrNull()
        }
        // Null when the security type is unreadable — callers skip that field
        // rather than guessing.
        val openNetwork: Boolean? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && wifiInfo != null) {
            // OWE has no passphrase, so it counts as open.
            when (wifiInfo.currentSecurityType) {
                WifiInfo.SECURITY_TYPE_UNKNOWN -> null
                WifiInfo.SECURITY_TYPE_OPEN, WifiInfo.SECURITY_TYPE_OWE -> true
                else -> false
            }
        } else {
            null
        }

        // Null when the hotspot state cannot be read. Only true leads to reading the hotspot's
        // credentials.
        val hotspotOn = runCatching { CarHotspotStatus.isEnabled(context) }.getOrNull()
        // With zero or several Wi-Fi networks, joinedSsid is null, so both refusal checks are false.
        val joinedSsid = ssid?.takeIf { wifiNetworks == 1 }
        // Matched against the current home Wi-Fi password, so a changed password no longer matches
        // a recorded refusal.
        val refusals = joinedSsid != null && settings != null &&
            WirelessRefusals(context).let {
                it.isRefused(Engine.ANDROID_AUTO, joinedSsid, settings.homeWifi.password)
            }
        val refusalsCp = joinedSsid != null && settings != null &&
            WirelessRefusals(context).let {
                it.isRefused(Engine.CARPLAY, joinedSsid, settings.homeWifi.password)
            }
        // The system hotspot's credentials are only read while it is on.
        val systemHotspot = if (hotspotOn == true) systemHotspot(context) else null
        // BSSID, interface and security type get the same one-network condition as the SSID.
        return WifiEnvironment(
            joinedNetworks = wifiNetworks,
            joinedSsid = joinedSsid,
            carHotspotOn = hotspotOn,
            joinedBssid = if (wifiNetworks == 1) bssid else null,
            joinedInterface = if (wifiNetworks == 1) iface else null,
            joinedOpen = if (wifiNetworks == 1) openNetwork else null,
            androidAutoRefusedJoined = refusals,
            carPlayRefusedJoined = refusalsCp,
            systemHotspot = systemHotspot,
        )
    }

    /** The system hotspot as a network definition, when one exists and is valid. */
    private fun systemHotspot(context: Context): WifiDetails? {
        // A failed or absent config gives null.
        val (ssid, password) = runCatching {
            HotspotConfigReader.getSystemHotspotConfig(context)
        }.getOrNull() ?: return null
        // An open hotspot (no passphrase) is not returned.
        return WifiDetails(ssid, password).takeIf {
            it.isValid() && it.password.isNotEmpty()
        }
    }
}
