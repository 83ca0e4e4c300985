package com.privinor.app.ui

import com.privinor.core.settings.SystemWifi

// Looks up the saved Wi-Fi password for the given SSID.
internal class ReadSavedPasswordLambda(private val ssid: String?) {
    /**
     * A null ssid is passed straight through without a check.
     */
    suspend fun run(): String? = SystemWifi.readSavedPassword(ssid)
}
