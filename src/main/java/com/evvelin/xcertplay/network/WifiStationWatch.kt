/*
 * Registers a single ConnectivityManager network callback for Wi-Fi transport and forwards its
 * events to a WifiStationLog, which numbers the stations and writes the lines. start and close
 * share the callback field under synchronized(this). start registers only when no callback is
 * held, and close unregisters it and clears the field, so start can run again after close.
 * Capability changes become the validated, metered and internet flags, and link property changes
 * become the hotspot-range hint.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import java.io.Closeable
import java.net.Inet4Address
import java.net.InetAddress

/**
 * Logs Wi-Fi networks through a ConnectivityManager callback: connect and
 * disconnect events with a running station number, plus the
 * validated/metered/internet flags and an iPhone hotspot address hint.
 */
class WifiStationWatch(
    context: Context,
    private val log: (String) -> Unit,
) : Closeable {

    private val connectivity =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null
    private val state = WifiStationLog(log)

    fun start() {
        synchronized(this) {
            // A second start while registered does nothing, so this object holds at most one
            // registered callback at a time.
            if (callback != null) return
            val manager = connectivity ?: run {
                log(WifiStationLines.unavailable("no ConnectivityManager"))
                return
            }
            val next = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = state.available(network)
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                    state.flags(
                        network,
                        validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                        internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    )
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) =
                    state.iphoneHotspotRange(
                        network,
                        lp.linkAddresses.any { iphoneHotspotRange(it.address) },
                    )
                override fun onLost(network: Network) = state.lost(network)
            }
            try {
                manager.registerNetworkCallback(wifiRequest(), next)
                // The callback is stored only after registration succeeds, so a failed start
                // leaves it null and a later start tries again.
                callback = next
                log(WifiStationLines.watching())
            } catch (error: RuntimeException) {
                log(WifiStationLines.unavailable(error.javaClass.simpleName))
            }
        }
    }

    override fun close() {
        synchronized(this) {
            val registered = callback ?: return
            callback = null
            // Errors from unregistering are swallowed. The field is already cleared, so a later
            // close returns early.
            runCatching { connectivity?.unregisterNetworkCallback(registered) }
        }
    }

    /** Wi-Fi transport networks, without the builder's default capabilities. */
    private fun wifiRequest(): NetworkRequest =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // clearCapabilities() needs API 31. Older builds drop these defaults one by one so
            // Wi-Fi without internet is still reported.
            NetworkRequest.Builder().clearCapabilities()
        } else {
            NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
        }.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()

    companion object {
        /**
         * Whether [address] is IPv4 in 172.20.10.0/28, taken as an iPhone
         * hotspot hint for the logs.
         */
        fun iphoneHotspotRange(address: InetAddress): Boolean {
            if (address !is Inet4Address) return false
            val bytes = address.address
            return bytes[0].toInt() and 0xFF == 172 &&
                bytes[1].toInt() and 0xFF == 20 &&
                bytes[2].toInt() and 0xFF == 10 &&
                bytes[3].toInt() and 0xFF < 16
        }
    }
}
