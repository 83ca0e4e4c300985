package com.privinor.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.privinor.app.ui.HomeActivity
import com.privinor.app.ui.UiPreferences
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
class NavigationTest {
    private val app = RuntimeEnvironment.getApplication() as CarLinkApplication

    @Before fun prepare() = AppScreen.prepare(app)
    private fun shown(text: String) = text in AppScreen.texts()

    @Test
    fun homeToSettingsAndBackThenBackLeavesForTheCarHome() {
        UiPreferences(app).setupDone = true
        val activity = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        AppScreen.settle()
        AppScreen.click("Settings")
        assertTrue(AppScreen.texts().toString(), shown(app.getString(R.string.carlink_settings_title)) && !shown("Choose a phone"))
        activity.onBackPressedDispatcher.onBackPressed()
        AppScreen.settle()
        assertTrue(shown("Choose a phone"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun carTileOpensSettingsAndAddPhoneOpensPairing() {
        UiPreferences(app).setupDone = true
        Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.carSettingsIntent(app)).setup()
        AppScreen.settle()
        assertTrue(AppScreen.texts().toString(), !shown("Choose a phone") && shown(app.getString(R.string.carlink_settings_title)))
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        AppScreen.settle()
        AppScreen.click("Choose a phone")
        AppScreen.click("Add phone")
        assertTrue(AppScreen.texts().toString(), !shown("Choose a phone") && shown(app.getString(R.string.carlink_setup_close)))
        home.onBackPressedDispatcher.onBackPressed()
        AppScreen.settle()
        assertTrue(AppScreen.texts().toString(), shown("Choose a phone"))
    }
}
