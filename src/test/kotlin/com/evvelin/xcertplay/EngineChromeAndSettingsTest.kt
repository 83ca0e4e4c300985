package com.evvelin.xcertplay

import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.privinor.core.connection.CarPlaySettingsPolicy
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.Picture
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.VehicleProfile
import com.privinor.core.settings.WifiDetails
import com.privinor.core.settings.WirelessPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineChromeAndSettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun View.walk(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).walk() } } ?: emptyList())

    @Test
    fun theCarPlayScreenWearsTheAppsPaletteMenuAndStyler() {
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup().get()
        val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The app's styler replaced the plain palette colour with its atmosphere.
        assertFalse(root.background is ColorDrawable)
        // The status line (beside the app's own waiting view) wears the palette's text colour.
        assertEquals(DiPlayPalette.of(false).primaryText, (root as ViewGroup).getChildAt(1).walk().filterIsInstance<TextView>().first().currentTextColor)
        // The menu offers only the entries the app kept.
        assertEquals(
            listOf(app.getString(com.evvelin.xcertplay.host.R.string.side_panel_full_screen), app.getString(com.evvelin.xcertplay.host.R.string.back_to_diplay)),
            root.getChildAt(2).walk().filterIsInstance<Button>().map { it.text.toString() },
        )
        screen.finish()
    }

    @Test
    fun settingsPolicyWritesLandInTheEngineStore() {
        val settings = UnifiedSettings(
            picture = Picture.LIGHT, interfaceSize = InterfaceSize.LARGE, carHotspot = WifiDetails("Car AP", "password1"),
        )
        CarPlaySettingsPolicy.apply(app, CarPlaySettingsPolicy.map(settings, WirelessPath.CAR_HOTSPOT, VehicleProfile.GENERIC, true))
        assertEquals(75, AirPlayPersistence.loadDisplayScalePercent(app))
        assertEquals(30, AirPlayPersistence.loadFps(app))
        assertEquals(150, AirPlayPersistence.loadWidthPhysicalMm(app))
        assertEquals(WirelessHotspotMode.MANUAL, AirPlayPersistence.loadWirelessHotspotMode(app))
        assertEquals("Car AP", AirPlayPersistence.loadManualHotspotSsid(app))
        assertEquals("CarLink", AirPlayPersistence.loadOemLabel(app))
    }
}
