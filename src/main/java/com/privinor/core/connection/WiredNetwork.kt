package com.privinor.core.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address

/** Finds a plugged-in ethernet link. */
object WiredNetwork {
    /**
     * The first ethernet interface with an IPv4 address, or null when there is
     * none or the lookup fails.
     */
    fun interfaceName(context: Context): String? {
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return null
        // Any exception from the lookup yields null rather than propagating.
        return runCatching {
            cm.allNetworks.firstNotNullOfOrNull { network ->
                val ethernet = cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
                val properties = cm.getLinkProperties(network)
                // Networks without link properties or an interface name are skipped.
                val name = properties?.interfaceName ?: return@firstNotNullOfOrNull null
                // An ethernet link with only IPv6 addresses does not count.
                if (ethernet && properties.linkAddresses.any { it.address is Inet4Address }) name else null
            }
        }.getOrNull()
    }
}
