/*
 * Reports whether Wi-Fi Direct can be used and builds the startup error shown when it cannot.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause

internal object WifiDirectSupport {
    /**
     * Availability depends only on the WifiP2pManager service; the feature flag appears only in
     * the diagnostic text.
     */
    fun available(context: Context): Boolean = hasManager(context)

    fun diagnostic(context: Context): String =
        "wifiDirect feature=${hasFeature(context)} manager=${hasManager(context)}"

    private fun hasManager(context: Context): Boolean =
        context.getSystemService(WifiP2pManager::class.java) != null

    /**
     * If the package manager query throws, the result is false.
     */
    private fun hasFeature(context: Context): Boolean = runCatching {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
    }.getOrDefault(false)

    /**
     * An optional cause is attached with initCause so the underlying error stays in the stack
     * trace.
     */
    fun unsupported(cause: Throwable? = null): WirelessStartupException =
        WirelessStartupException(
            WirelessStartupFailure.HOTSPOT_CONFIGURATION,
            "This head unit does not support Wi-Fi Direct. Choose Built-in car hotspot or Existing Wi-Fi / Same LAN in Connection setup.",
            ConnectionFailureCause.WIFI_DIRECT_UNSUPPORTED
        ).also { if (cause != null) it.initCause(cause) }
}
