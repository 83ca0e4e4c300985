package com.privinor.app.ui.switcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import android.view.WindowManagerImpl
import com.privinor.app.AppScreen
import com.privinor.app.R
import com.privinor.app.switcher.ProjectionVisibility
import com.privinor.app.switcher.SwitcherController
import com.privinor.core.connection.Connection
import com.privinor.core.connection.SessionManager
import com.privinor.core.connection.SessionRequest
import com.privinor.core.connection.SessionState
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.UnifiedSettingsStore
import com.privinor.core.settings.WirelessPath
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SwitcherOverlayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sessions get() = Connection.get(app)
    private val wm get() = app.getSystemService(Context.WINDOW_SERVICE) as WindowManagerImpl

    @Suppress("UNCHECKED_CAST")
    private fun <T> flow(name: String) =
        SessionManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(sessions) as MutableStateFlow<T>

    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(wm).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun projection(front: Boolean) {
        app.sendBroadcast(
            Intent(ProjectionVisibility.ACTION).setPackage(app.packageName)
                .putExtra(ProjectionVisibility.EXTRA_ENGINE, Engine.ANDROID_AUTO.name)
                .putExtra(ProjectionVisibility.EXTRA_FRONT, front),
        )
        AppScreen.frames()
    }

    @Test
    fun overlayFollowsProjectionSessionAndPermission() {
        ShadowSettings.setCanDrawOverlays(true)
        val request = SessionRequest(Engine.ANDROID_AUTO, Transport.WIRELESS, "AA:BB:CC:DD:EE:FF", "Pixel")
        flow<SessionState>("_state").value =
            SessionState.Active(request, WirelessPath.WIFI_DIRECT, 1, SessionState.Phase.Connected)
        AppScreen.frames()
        assertTrue(windows().isEmpty())

        // Job 1: the bubble shows over a projection, hides under a CarLink screen, opens the panel.
        projection(true)
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        AppScreen.frames()
        assertTrue(windows().isEmpty())
        screen.pause()
        AppScreen.frames()
        AppScreen.click(windows().single(), null)
        val panel = windows().single()
        assertTrue(AppScreen.shows(panel, "Pixel"))

        // Job 2: quick tiles, size presets and the connection-type page act on the settings.
        AppScreen.click(panel, app.getString(R.string.carlink_switcher_night))
        assertEquals(DayNight.DAY, UnifiedSettingsStore(app).load().dayNight)
        AppScreen.click(panel, app.getString(R.string.carlink_settings_size_large))
        assertEquals(InterfaceSize.LARGE, UnifiedSettingsStore(app).load().interfaceSize)
        assertTrue(AppScreen.shows(panel, app.getString(R.string.carlink_switcher_size_reconnect)))
        AppScreen.click(panel, app.getString(R.string.carlink_home_network_sheet_title))
        assertTrue(AppScreen.shows(windows().single(), app.getString(R.string.carlink_switcher_next_connection)))
        AppScreen.click(windows().single(), app.getString(R.string.carlink_switcher_back))

        // Job 3: a new phone asks to take over; decline keeps the session, accept starts it.
        val iphone = SessionRequest(Engine.CARPLAY, Transport.USB, null, "iPhone")
        flow<SessionRequest?>("_pendingSwitch").value = iphone
        AppScreen.frames()
        val prompt = windows().first { AppScreen.shows(it, app.getString(R.string.carlink_switcher_not_now)) }
        AppScreen.click(prompt, app.getString(R.string.carlink_switcher_not_now))
        assertEquals(null, sessions.pendingSwitch.value)
        assertEquals(1, windows().size)
        flow<SessionRequest?>("_pendingSwitch").value = iphone
        AppScreen.frames()
        AppScreen.click(windows().first { AppScreen.shows(it, "iPhone") }, app.getString(R.string.carlink_home_switch_action))
        assertEquals(Engine.CARPLAY, sessions.state.value.engine)

        // Job 4: without the overlay permission nothing is shown.
        flow<SessionState>("_state").value =
            SessionState.Active(request, WirelessPath.WIFI_DIRECT, 1, SessionState.Phase.Connected)
        ShadowSettings.setCanDrawOverlays(false)
        flow<SessionRequest?>("_pendingSwitch").value = iphone
        AppScreen.frames()
        SwitcherController.onSettingChanged()
        assertTrue(windows().isEmpty())
    }
}
