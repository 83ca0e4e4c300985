package com.privinor.core.connection

import com.privinor.core.core.Engine
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.WifiEnvironment
import com.privinor.core.settings.WirelessPath
import com.privinor.core.settings.isValid

/** Orders the wireless paths for one connection attempt. */
object WirelessPolicy {
    /** What one attempt needs to know. */
    data class Inputs(
        val engine: Engine,
        val settings: UnifiedSettings,
        val wifi: WifiEnvironment,
        val headUnit: Boolean,
        val lastWorking: WirelessPath? = null,
        /** Whether Wi-Fi Direct is worth attempting on this screen. */
        val wifiDirect: Boolean = true,
    )

    /** In order, preferred first. */
    fun candidates(inputs: Inputs): List<WirelessPath> {
        val fromSetup: List<WirelessPath> =
            when (inputs.settings.connectionMethod) {
                ConnectionMethod.SAME_WIFI -> listOf(WirelessPath.SAME_WIFI)
                ConnectionMethod.CAR_HOTSPOT -> listOf(WirelessPath.CAR_HOTSPOT)
                ConnectionMethod.WIFI_DIRECT -> listOf(WirelessPath.WIFI_DIRECT)
                // Only Android Auto honours this method; other engines fall back to the automatic
                // order.
                ConnectionMethod.HEADUNIT_SERVER ->
                    if (inputs.engine == Engine.ANDROID_AUTO) {
                        listOf(WirelessPath.HEADUNIT_SERVER)
                    } else {
                        automatic(inputs)
                    }
                ConnectionMethod.AUTOMATIC -> automatic(inputs)
            }
        // The path that last worked goes first when it is among the candidates.
        val last = inputs.lastWorking
        /**
         * A last path outside the set-up choices is ignored, so a fixed method is never
         * overridden.
         */
        return if (last != null && fromSetup.contains(last)) {
            // Each list holds a path at most once, so removing `last` leaves no duplicate. E.g.
            // [CAR_HOTSPOT, WIFI_DIRECT] with WIFI_DIRECT last gives [WIFI_DIRECT, CAR_HOTSPOT].
            listOf(last) + (fromSetup - last)
        } else {
            fromSetup
        }
    }

    private fun automatic(inputs: Inputs): List<WirelessPath> {
        val hotspot = hotspotUsable(inputs.settings, inputs.wifi)
        val order = mutableListOf<WirelessPath>()
        // CarPlay on a head unit tries a usable car hotspot first.
        if (hotspot && inputs.headUnit && inputs.engine == Engine.CARPLAY) {
            order += WirelessPath.CAR_HOTSPOT
        }
        // Wi-Fi Direct next, when this screen has it.
        if (inputs.wifiDirect) order += WirelessPath.WIFI_DIRECT
        // The hotspot is still offered when usable, or when there is no Wi-Fi Direct to try.
        if ((hotspot || !inputs.wifiDirect) && WirelessPath.CAR_HOTSPOT !in order) {
            order += WirelessPath.CAR_HOTSPOT
        }
        return order
    }

    /**
     * Whether the car's hotspot can be used: a valid saved hotspot with a password
     * that is not known to be off, or a system hotspot that is known to be on.
     */
    fun hotspotUsable(
        settings: UnifiedSettings,
        wifi: WifiEnvironment,
    ): Boolean = (settings.carHotspot.isValid() && settings.carHotspot.password.isNotEmpty() && wifi.carHotspotOn != false) ||
        (wifi.systemHotspot != null && wifi.carHotspotOn == true)
}
