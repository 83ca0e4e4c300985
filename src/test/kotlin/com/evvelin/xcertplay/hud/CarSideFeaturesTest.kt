package com.evvelin.xcertplay.hud

import android.app.Application
import android.app.Presentation
import android.content.ComponentName
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.CarPlayBench
import com.evvelin.xcertplay.ClusterPlayerView
import com.evvelin.xcertplay.ClusterSpeedometerView
import com.evvelin.xcertplay.GeelyWheelKeys
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.airplay.ClusterPlayerSettings
import com.evvelin.xcertplay.transport.IphoneStandIn
import com.geely.lib.oneosapi.input.IInputListener
import com.geely.lib.oneosapi.input.IInputManager
import com.privinor.core.connection.Connection
import com.privinor.core.settings.CarBrand
import ecarx.dimprotocol.custom.service.DimNaviServiceStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class CarSideFeaturesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var wheel: IInputListener? = null
    private var wired = IntArray(0)

    // The head unit is a Geely FX11 with its input service (the product is read once per run).
    @Before
    fun geelyHeadUnit() {
        ShadowBuild.setProduct("geely_fx11")
        val input = object : IInputManager.Stub() {
            override fun registerListener(listener: IInputListener, packageName: String, codes: IntArray) { wheel = listener; wired = codes }
            override fun unregisterListener(listener: IInputListener, packageName: String) {}
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.geely.inputservice", "com.geely.inputservice.InputService"), input)
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun theClusterDisplayShowsThePlayerAndSpeedometerWhileGeelyProjectionIsHeld() {
        val bench = CarPlayBench()
        // The cluster outputs are BYD extras: the app's settings keep them only for a BYD car.
        Connection.setCarBrand(app, CarBrand.BYD)
        AirPlayPersistence.saveClusterMapEnabled(app, true)
        ClusterPlayerSettings.save(app, true)
        val id = ShadowDisplayManager.addDisplay("w1920dp-h720dp", Display.TYPE_EXTERNAL)
        shadowOf(app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        val dim = DimNaviServiceStandIn()
        // Robolectric's ServiceManager hands out a plain Binder for a service; make it the stand-in's.
        ShadowServiceManager.addBinderService("DimNaviService", DimNaviServiceStandIn::class.java, dim)
        val services = ShadowServiceManager::class.java.getDeclaredField("binderServices").apply { isAccessible = true }.get(null) as Map<*, *>
        services["DimNaviService"]!!.let { s -> s.javaClass.getDeclaredField("cachedBinder").apply { isAccessible = true }.set(s, dim) }
        val phone = bench.phone(IphoneStandIn())
        val window: Presentation
        try {
            bench.wiredSession(phone)
            window = ShadowDialog.getLatestDialog() as Presentation
            assertEquals(id, window.display.displayId)
            val views = window.window!!.decorView.all()
            // The player is chosen, so it shows in place of the map (the cluster video).
            assertEquals(View.GONE, views.filterIsInstance<TextureView>().single().visibility)
            assertEquals(View.VISIBLE, views.filterIsInstance<ClusterPlayerView>().single().visibility)
            assertEquals(1, views.filterIsInstance<ClusterSpeedometerView>().size)
            assertTrue(dim.projecting)
        } finally {
            bench.close()
        }
        assertFalse(window.isShowing)
        assertFalse(dim.projecting)
    }

    @Test
    fun carMusicRhythmRunsWhileThePhonePlaysOnABydCar() {
        val bench = CarPlayBench()
        Connection.setCarBrand(app, CarBrand.BYD)
        // The car's shell runs the rhythm tool, which answers each line of its stdin.
        val tool = CopyOnWriteArrayList<String>()
        val replies = mapOf("ping" to "ready", "start" to "started", "stop" to "stopped")
        LocalAdb.device = { command -> command.substringAfterLast("<<< ").let { tool += it; "${replies[it]}\ndone" } }
        val phone = bench.phone(IphoneStandIn())
        try {
            bench.wiredSession(phone)
            phone.nowPlaying("Song", "Artist", "Album", true)
            bench.await("the car's rhythm mode on") { "start" in tool }
            phone.nowPlaying("Song", "Artist", "Album", false)
            bench.await("the car's rhythm mode off") { "stop" in tool }
        } finally {
            bench.close()
            LocalAdb.device = null
        }
    }

    @Test
    fun geelyVoiceKeyLongPressAsksSiri() {
        val bench = CarPlayBench()
        val phone = bench.phone(IphoneStandIn())
        try {
            bench.wiredSession(phone)
            GeelyWheelKeys.start(app)
            bench.await("the wheel-key listener") { wheel != null }
            assertTrue(200231 in wired)
            assertTrue(200085 in wired) // without the car's Bluetooth audio the media keys come to CarPlay too
            wheel!!.onLongPressTriggered(200231, 0)
            bench.await("Siri at the phone") { "siri" in phone.received }
        } finally {
            GeelyWheelKeys.stop()
            bench.close()
        }
    }
}
