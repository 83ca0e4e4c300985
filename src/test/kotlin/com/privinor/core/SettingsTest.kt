package com.privinor.core

import android.content.Context
import android.view.KeyEvent
import com.evvelin.xcertplay.AirPlayPersistence
import com.privinor.core.connection.CarPlaySettingsPolicy
import com.privinor.core.connection.aa.AaSessionSettings
import com.privinor.core.core.Transport
import com.privinor.core.engine.AndroidAutoSettings
import com.privinor.core.engine.AndroidAutoSettingsProvider
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.Picture
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.UnifiedSettingsStore
import com.privinor.core.settings.VehicleProfile
import com.privinor.core.settings.WheelAction
import com.privinor.core.settings.WifiDetails
import com.privinor.core.settings.WirelessPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun unifiedSettingsRoundTripAndStereoSideOnlyFillsAGap() {
        val store = UnifiedSettingsStore(app)
        store.save(UnifiedSettings(picture = Picture.LIGHT)) // another setting saved before the stereo reports
        store.saveStereoDriveSide(true)
        assertTrue(store.load().rightHandDrive)
        val chosen = UnifiedSettings(
            carHotspot = WifiDetails("Car", "secret123"), picture = Picture.LIGHT, dayNight = DayNight.SCHEDULE,
            wheelKeys = mapOf(WheelAction.NEXT to KeyEvent.KEYCODE_F1), micGainDb = 6, rightHandDrive = false,
        )
        store.save(chosen)
        store.saveStereoDriveSide(true)
        assertEquals(chosen, UnifiedSettingsStore(app).load())
    }

    @Test
    fun carPlaySessionSettingsReachTheEngine() {
        val settings = UnifiedSettings(picture = Picture.LIGHT)
        CarPlaySettingsPolicy.apply(app, CarPlaySettingsPolicy.map(settings, WirelessPath.WIFI_DIRECT, VehicleProfile.GENERIC, true))
        assertEquals(75, AirPlayPersistence.loadDisplayScalePercent(app))
        assertEquals(30, AirPlayPersistence.loadFps(app))
    }

    @Test
    fun androidAutoSessionSettingsReachTheEngineThroughTheProvider() {
        Robolectric.setupContentProvider(AndroidAutoSettingsProvider::class.java, AndroidAutoSettingsProvider.authority(app))
        val settings = UnifiedSettings(wheelKeys = mapOf(WheelAction.PLAY_PAUSE to KeyEvent.KEYCODE_F2), rightHandDrive = true)
        val values = AaSessionSettings.values(settings, Transport.USB, null, VehicleProfile.GENERIC, "CarLink", 160)
        AaSessionSettings.apply(app, values)
        val stored = AndroidAutoSettings.read(app, listOf("right-hand-drive", "key-codes"))
        assertTrue(stored.getBoolean("right-hand-drive"))
        val keys = stored.getStringArrayList("key-codes")!!
        assertTrue("${KeyEvent.KEYCODE_F2}-${KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}" in keys)
        assertFalse(keys.isEmpty())
    }
}
