package com.evtavan.openheadunit.hud

import android.app.Application
import android.app.Presentation
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.evtavan.openheadunit.App
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ClusterMapTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun theMapAndTurnCardShowOnTheClusterDisplayAndGoAway() {
        App.provide(app).settings.prefs.edit().putBoolean("cluster-map-enabled", true).commit()
        val id = ShadowDisplayManager.addDisplay("w1920dp-h720dp", Display.TYPE_EXTERNAL)
        val cluster = app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)
        shadowOf(cluster).setName("fission_bg_XDJAScreenProjection")
        shadowOf(cluster).setFlags(Display.FLAG_PRESENTATION)

        ClusterMapScreen.show(app)
        val window = ShadowDialog.getLatestDialog() as Presentation
        assertTrue(window.isShowing)
        assertEquals(id, window.display.displayId)

        // The cluster's surface goes to the cluster video decoder.
        val views = window.window!!.decorView.all()
        val map = views.filterIsInstance<TextureView>().single()
        map.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 1920, 720)
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("ClusterMap: surface ready 1920x720 on display $id") })

        DashboardGuidance.latest = BydGuidance(150, 0, "Main Street", 600, 5000, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, views.filterIsInstance<ClusterTurnCardView>().single().visibility)

        ClusterMapScreen.dismiss()
        assertFalse(window.isShowing)
    }
}
