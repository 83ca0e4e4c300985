package com.evtavan.openheadunit

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.evtavan.openheadunit.utils.Settings
import com.privinor.core.connection.aa.AaSessionSettings
import com.privinor.core.connection.aa.AaSessionValues
import com.privinor.core.engine.AndroidAutoSettingsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineSettingsTest {
    @Test
    fun whatTheAppWritesThroughTheProviderIsWhatTheEngineReads() {
        val app: Application = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(AndroidAutoSettingsProvider::class.java, AndroidAutoSettingsProvider.authority(app))
        AaSessionSettings.apply(app, AaSessionValues(mapOf(
            "wifi-connection-mode" to 1,
            "connection-modes" to setOf("usb", "wifi"),
            "kill-on-disconnect" to true,
            "hotspot-ssid" to "Car",
            "key-codes" to setOf("4-4"),
        ), null))

        val settings = App.provide(app).settings
        assertEquals(1, settings.wifiConnectionMode)
        assertEquals(setOf(Settings.ConnectionMode.USB, Settings.ConnectionMode.WIFI), settings.connectionModes)
        assertTrue(settings.killOnDisconnect)
        assertEquals("Car", settings.hotspotSsid)
        assertEquals(mapOf(4 to 4), settings.keyCodes)
    }
}
