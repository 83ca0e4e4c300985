package com.privinor.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.evtavan.openheadunit.HostIntegration
import com.evvelin.xcertplay.CarPlayHostIntegration
import com.privinor.app.entry.HomeLauncher
import com.privinor.app.ui.HomeActivity
import com.privinor.app.ui.UiPreferences
import com.privinor.core.connection.CarLinkCore
import com.privinor.core.connection.CarLinkHost
import com.privinor.core.core.PhoneKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as CarLinkApplication

    @Before fun prepare() = AppScreen.prepare(app)

    @Test
    fun applicationBrandsBothEnginesAndInstallsTheCore() {
        assertEquals(HomeActivity::class.java, HostIntegration.homeActivity)
        assertEquals(HomeActivity::class.java, CarPlayHostIntegration.homeActivity)
        assertEquals("CarLink", HostIntegration.appName)
        assertEquals("CarLink", CarPlayHostIntegration.appName)
        assertSame(HomeLauncher, CarLinkCore.config.host)
        assertEquals("CarLink", CarLinkCore.config.accessoryName)
        // The car tile opens Settings through HomeActivity.
        HostIntegration.openCarScreen!!.invoke()
        assertEquals("settings", shadowOf(app).nextStartedActivity.getStringExtra("page"))
        // The core's host opens Home with the phone to hand off.
        HomeLauncher.openHome(app, CarLinkHost.OpenReason.PHONE, "AA:BB", PhoneKind.IPHONE, "Mine")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, open.component!!.className)
        assertEquals("IPHONE", open.getStringExtra(HomeActivity.EXTRA_AUTO_PHONE_KIND))
        assertEquals("AA:BB", open.getStringExtra(HomeActivity.EXTRA_AUTO_PHONE_ADDRESS))
    }

    @Test
    fun firstStartShowsSetupAndLaterStartsShowHome() {
        UiPreferences(app).setupDone = false
        val first = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        AppScreen.settle()
        assertTrue(AppScreen.texts().toString(), "Welcome to CarLink" in AppScreen.texts())
        first.pause().stop().destroy()
        UiPreferences(app).setupDone = true
        Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        AppScreen.settle()
        val texts = AppScreen.texts()
        // Home, here asking for the permissions a fresh device lacks.
        assertTrue(texts.toString(), "Permissions needed" in texts && "Choose a phone" in texts && "Welcome to CarLink" !in texts)
    }
}
