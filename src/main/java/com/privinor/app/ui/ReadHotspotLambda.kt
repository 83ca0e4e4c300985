package com.privinor.app.ui

import com.privinor.core.settings.SystemWifi
import com.privinor.core.settings.WifiDetails

// Reads the system's current hotspot configuration.
internal class ReadHotspotLambda(private val model: CarLinkViewModel) {
    /**
     * Reads again on every run; nothing is cached here.
     */
    suspend fun run(): WifiDetails = SystemWifi.readHotspot(model.app, false)
}
