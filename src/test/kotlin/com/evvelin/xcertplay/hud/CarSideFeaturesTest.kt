package com.evvelin.xcertplay.hud

import android.app.Application
import android.content.ComponentName
import android.view.View
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.CarPlayBench
import com.evvelin.xcertplay.ClusterDashboardView
import com.evvelin.xcertplay.GeelyClusterProjection
import com.evvelin.xcertplay.GeelyWheelKeys
import com.evvelin.xcertplay.airplay.ClusterPlayerSettings
import com.evvelin.xcertplay.transport.IphoneStandIn
import com.geely.lib.oneosapi.input.IInputListener
import com.geely.lib.oneosapi.input.IInputManager
import ecarx.dimprotocol.custom.service.DimNaviServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarSideFeaturesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun clusterShowsMapOrPlayerAsSetAndGeelyProjectionIsSwitched() {
        val map = View(app)
        val dashboard = ClusterDashboardView(app, map)
        AirPlayPersistence.saveClusterMapEnabled(app, true)
        ClusterPlayerSettings.save(app, true)
        dashboard.setOutputVisible(true)
        assertEquals(View.GONE, map.visibility)
        ClusterPlayerSettings.save(app, false)
        dashboard.setOutputVisible(true)
        assertEquals(View.VISIBLE, map.visibility)

        val dim = DimNaviServiceStandIn()
        // Robolectric's ServiceManager hands out a plain Binder for a service; make it the stand-in's.
        ShadowServiceManager.addBinderService("DimNaviService", DimNaviServiceStandIn::class.java, dim)
        val services = ShadowServiceManager::class.java.getDeclaredField("binderServices").apply { isAccessible = true }.get(null) as Map<*, *>
        services["DimNaviService"]!!.let { s -> s.javaClass.getDeclaredField("cachedBinder").apply { isAccessible = true }.set(s, dim) }
        assertTrue(GeelyClusterProjection.set(true, app))
        assertEquals(true, GeelyClusterProjection.status())
        assertTrue(AirPlayPersistence.loadClusterProjectionHeld(app))
    }

    @Test
    fun geelyVoiceKeyLongPressAsksSiri() {
        ShadowBuild.setProduct("geely_fx11")
        val bench = CarPlayBench()
        val phone = bench.phone(IphoneStandIn())
        var wheel: IInputListener? = null
        var wired = IntArray(0)
        val input = object : IInputManager.Stub() {
            override fun registerListener(listener: IInputListener, packageName: String, codes: IntArray) { wheel = listener; wired = codes }
            override fun unregisterListener(listener: IInputListener, packageName: String) {}
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.geely.inputservice", "com.geely.inputservice.InputService"), input)
        try {
            bench.wiredSession(phone)
            GeelyWheelKeys.start(app)
            bench.await("the wheel-key listener") { wheel != null }
            assertTrue(200231 in wired)
            wheel!!.onLongPressTriggered(200231, 0)
            bench.await("Siri at the phone") { "siri" in phone.received }
        } finally {
            GeelyWheelKeys.stop()
            bench.close()
        }
    }
}
