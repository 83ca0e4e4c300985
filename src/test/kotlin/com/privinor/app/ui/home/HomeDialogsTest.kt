package com.privinor.app.ui.home

import android.content.Intent
import com.privinor.app.AppScreen
import com.privinor.app.ui.HomeActivity
import com.privinor.app.ui.UiPreferences
import com.privinor.core.connection.Connection
import com.privinor.core.connection.PhoneOption
import com.privinor.core.connection.SessionManager
import com.privinor.core.connection.SessionRequest
import com.privinor.core.core.Engine
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
class HomeDialogsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The session's own pending question, set as a phone arriving would set it. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> pending(name: String) =
        SessionManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Connection.get(app)) as MutableStateFlow<T>

    @Test
    fun chooseAndSwitchDialogsAnswerTheSession() {
        AppScreen.prepare(app)
        UiPreferences(app).setupDone = true
        Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        AppScreen.settle()
        val session = Connection.get(app)
        pending<List<PhoneOption>?>("_pendingChoice").value =
            listOf(PhoneOption("AA:01", "Pixel", PhoneKind.ANDROID, true), PhoneOption("AA:02", "Mine", PhoneKind.IPHONE, true))
        AppScreen.settle()
        assertTrue(AppScreen.texts().toString(), "Which phone?" in AppScreen.texts())
        AppScreen.click("Later")
        assertNull(session.pendingChoice.value)
        // Without the overlay permission Home itself asks about a phone switch.
        pending<SessionRequest?>("_pendingSwitch").value = SessionRequest(Engine.CARPLAY, Transport.USB, null, "Mine")
        AppScreen.settle()
        assertTrue(AppScreen.texts().toString(), "Switch to Mine?" in AppScreen.texts())
        AppScreen.click("Keep current")
        assertNull(session.pendingSwitch.value)
    }
}
