package com.evvelin.xcertplay

import android.app.Application
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.privinor.app.ui.HomeActivity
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineChromeAndSettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun View.walk(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).walk() } } ?: emptyList())

    @Test
    fun theCarPlayScreenWearsTheAppsPaletteInDayAndNightAndItsMenuButtonsAct() {
        for (night in listOf(false, true)) {
            CarPlayHostIntegration.stereoNight = night
            val controller = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
            val screen = controller.get()
            val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            // The app's styler replaced the plain palette colour with its atmosphere, and no view paints over it.
            assertFalse(root.background is ColorDrawable)
            val shown = root.walk().drop(1).filter { it.isShown }
            assertEquals(emptyList<View>(), shown.filter { it !is Button && it.background != null })
            // The waiting line and the status line wear the palette's text colour; no text covers another.
            val texts = shown.filterIsInstance<TextView>().filter { it.text.isNotEmpty() }
            assertEquals(2, texts.count { it !is Button })
            texts.filter { it !is Button }.forEach { assertEquals(WaitingScreenColors.of(night).text, it.currentTextColor) }
            val boxes = texts.map { t -> IntArray(2).also(t::getLocationInWindow).let { Rect(it[0], it[1], it[0] + t.width, it[1] + t.height) } }
            boxes.forEachIndexed { i, a -> boxes.drop(i + 1).forEach { b -> assertFalse("$a covers $b", Rect.intersects(a, b)) } }

            // The menu offers only the entries the app kept, and each does what it says.
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
            val menu = (root as ViewGroup).getChildAt(2)
            val (fullScreen, home) = menu.walk().filterIsInstance<Button>()
            assertEquals(app.getString(com.evvelin.xcertplay.host.R.string.side_panel_full_screen), fullScreen.text.toString())
            screen.window.decorView.systemUiVisibility = 0
            fullScreen.performClick()
            assertEquals(View.GONE, menu.visibility)
            assertEquals(HarmanFullscreenCompat.SYSTEM_UI_FLAGS, screen.window.decorView.systemUiVisibility)
            assertEquals(app.getString(com.evvelin.xcertplay.host.R.string.back_to_diplay), home.text.toString())
            home.performClick()
            assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            controller.destroy()
        }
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
