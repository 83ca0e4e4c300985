package com.privinor.app.ui

import com.privinor.core.settings.SystemWifi
import com.privinor.core.settings.WifiDetails

// Writes the hotspot configuration unless the system already has the same one.
internal class WriteHotspotLambda(
    private val model: CarLinkViewModel,
    private val details: WifiDetails,
) {
    /**
     * Null means nothing was written, so callers can tell a skip from a write.
     */
    suspend fun run(): SystemWifi.Write? {
        val current = SystemWifi.readHotspot(model.app, false)
        // WifiDetails equality alone decides whether to skip the write.
        return if (current == details) {
            null // already correct
        } else {
            SystemWifi.writeHotspot(model.app, details)
        }
    }
}
