package com.privinor.app.ui

import com.privinor.app.AppScreen
import com.privinor.core.connection.Connection
import com.privinor.core.connection.FailureReason
import com.privinor.core.connection.SessionManager
import com.privinor.core.connection.SessionRequest
import com.privinor.core.connection.SessionState
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport
import com.privinor.core.settings.CarLinkPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewModelJoinsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pausedAutoConnectIsShownAndANormalDeviceKeepsWireless() {
        AppScreen.prepare(app)
        CarLinkPreferences(app).autoConnectPaused = true
        val vm = CarLinkViewModel(app)
        assertTrue(vm.connection.value.autoConnectPaused)
        vm.resumeAutoConnect()
        assertFalse(vm.connection.value.autoConnectPaused)
        // The stereo probe finds no module here: wireless stays available.
        repeat(300) { if (vm.stereoBluetooth.value == null) { AppScreen.idle(); Thread.sleep(10) } }
        AppScreen.idle()
        assertFalse(vm.wirelessUnavailable.value)
    }

    @Test
    fun sessionStatesAreRecordedForReports() {
        AppScreen.prepare(app)
        val vm = CarLinkViewModel(app)
        @Suppress("UNCHECKED_CAST")
        val state = SessionManager::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(Connection.get(app)) as MutableStateFlow<SessionState>
        state.value = SessionState.Failed(SessionRequest(Engine.CARPLAY, Transport.WIRELESS, "AA:02", "Mine"), null, FailureReason.BLUETOOTH, null)
        AppScreen.idle()
        assertEquals(state.value, vm.lastSessions()[Engine.CARPLAY]?.state)
        state.value = SessionState.Idle
    }
}
