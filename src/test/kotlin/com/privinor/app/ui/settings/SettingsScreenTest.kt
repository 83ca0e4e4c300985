package com.privinor.app.ui.settings

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import com.privinor.app.AppScreen
import com.privinor.app.R
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.HomeActivity
import com.privinor.app.ui.UiPreferences
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.core.settings.AdvancedSettings
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.CarLinkPreferences
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.EngineAccess
import com.privinor.core.settings.Picture
import com.privinor.core.settings.SystemWifi
import com.privinor.core.settings.UnifiedSettingsStore
import com.privinor.core.settings.WheelAction
import com.privinor.core.settings.WifiDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class SettingsScreenTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var started: ActivityController<HomeActivity>
    private val activity get() = started.get()

    @After
    fun close() = started.pause().stop().destroy().let { AppScreen.layout() }

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)
    private fun stored() = UnifiedSettingsStore(app).load()
    private fun shown(id: Int) = s(id) in AppScreen.texts()

    /** Starts the app the way the car's Settings tile does and opens [category]. */
    private fun open(category: Int? = null): CarLinkViewModel {
        AppScreen.prepare(app)
        started = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.carSettingsIntent(app)).setup()
        AppScreen.settle()
        if (category != null) AppScreen.click(s(category))
        return ViewModelProvider(activity)[CarLinkViewModel::class.java]
    }

    @Test
    fun opensFromTheCarTileAtEachCategoryAndBackLeavesSettings() {
        val vm = open()
        assertTrue(vm.settingsFromCar.value && shown(R.string.carlink_settings_title))
        mapOf(
            R.string.carlink_settings_cat_display to R.string.carlink_settings_picture,
            R.string.carlink_settings_cat_sound to R.string.carlink_settings_audio_delay,
            R.string.carlink_settings_cat_navigation to R.string.carlink_settings_location,
            R.string.carlink_settings_cat_car to R.string.carlink_settings_driving_side,
            R.string.carlink_settings_cat_general to R.string.carlink_settings_appearance,
            R.string.carlink_settings_cat_connection to R.string.carlink_settings_method,
        ).forEach { (category, row) ->
            AppScreen.click(s(category))
            assertTrue(s(row), shown(row))
        }
        activity.onBackPressedDispatcher.onBackPressed()
        AppScreen.settle()
        assertFalse(shown(R.string.carlink_settings_title))
        assertFalse(vm.settingsFromCar.value)
    }

    @Test
    fun choiceSheetsChangeAndSaveTheSetting() {
        open(R.string.carlink_settings_cat_display)
        AppScreen.click(s(R.string.carlink_settings_picture))
        AppScreen.click(s(R.string.carlink_settings_picture_light))
        assertEquals(Picture.LIGHT, stored().picture)
        AppScreen.click(s(R.string.carlink_settings_daynight))
        AppScreen.click(s(R.string.carlink_settings_daynight_schedule))
        val start = stored().nightStartMinute
        AppScreen.click(s(R.string.carlink_settings_night_start))
        AppScreen.click(s(R.string.carlink_settings_time_later))
        AppScreen.click(s(R.string.carlink_settings_done))
        assertEquals(DayNight.SCHEDULE, stored().dayNight)
        assertEquals((start + 15) % 1440, stored().nightStartMinute)
        AppScreen.click(s(R.string.carlink_settings_cat_general))
        AppScreen.click(s(R.string.carlink_settings_appearance))
        AppScreen.click(s(R.string.carlink_settings_appearance_light))
        assertEquals(ThemeMode.LIGHT, UiPreferences(app).themeMode)
    }

    @Test
    fun carHotspotSheetReadsTheSystemHotspotRefusesAShortPasswordSavesAndForgets() {
        SystemWifi.writeHotspot(app, WifiDetails("CarAP", "secret123"))
        open()
        AppScreen.click(s(R.string.carlink_settings_hotspot))
        AppScreen.waitFor("hotspot read") { "CarAP" in AppScreen.fields() }
        // A name of more than 32 bytes is told that it is too long.
        AppScreen.type(0, "N".repeat(40))
        assertTrue(s(R.string.carlink_settings_wifi_name_error) in AppScreen.texts())
        AppScreen.type(0, "CarAP")
        AppScreen.type(1, "short")
        AppScreen.click(s(R.string.carlink_settings_wifi_save))
        assertEquals(WifiDetails(), stored().carHotspot)
        AppScreen.type(1, "longenough1")
        AppScreen.click(s(R.string.carlink_settings_wifi_save))
        assertEquals(WifiDetails("CarAP", "longenough1"), stored().carHotspot)
        AppScreen.click(s(R.string.carlink_settings_hotspot))
        AppScreen.click(s(R.string.carlink_settings_wifi_forget))
        assertEquals(WifiDetails(), stored().carHotspot)
    }

    @Test
    fun carBrandAndWheelKeyLearnedWithinTheTimeThenReset() {
        val vm = open(R.string.carlink_settings_cat_car)
        AppScreen.click(s(R.string.carlink_settings_car_brand))
        AppScreen.click(CarBrand.BYD.displayName)
        assertEquals(CarBrand.BYD, vm.vehicle.value.brand)
        AppScreen.click(s(R.string.carlink_wheel_keys))
        AppScreen.click(AppScreen.roots().last() as View, s(R.string.carlink_wheel_key_learn))
        val sheet = AppScreen.roots().last()
        sheet.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5)))
        sheet.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F5)))
        AppScreen.layout()
        assertEquals(mapOf(WheelAction.VOICE to KeyEvent.KEYCODE_F5), stored().wheelKeys)
        AppScreen.click(s(R.string.carlink_wheel_key_reset))
        assertTrue(stored().wheelKeys.isEmpty())
    }

    @Test
    fun togglesPersistAndAdvancedRowsWriteThroughTheEngine() {
        val vm = open()
        val before = CarLinkPreferences(app).autoConnectBluetooth
        AppScreen.click(s(R.string.carlink_settings_auto_bluetooth))
        assertEquals(!before, CarLinkPreferences(app).autoConnectBluetooth)
        assertEquals(!before, vm.connection.value.autoConnectBluetooth)
        AppScreen.click(s(R.string.carlink_settings_show_advanced))
        assertTrue(stored().showAdvanced)
        AppScreen.click(s(R.string.carlink_settings_cat_display))
        val hideTop = AdvancedSettings.all.first { it.id == "cp_hide_top" }
        val old = readEngineValues(EngineAccess(app)).getValue(hideTop.id)
        AppScreen.click(s(hideTop.title))
        AppScreen.waitFor("engine write") { readEngineValues(EngineAccess(app))[hideTop.id] != old }
    }

    @Test
    fun backupWithPasswordsRestoresAndAMalformedFileShowsTheError() {
        UnifiedSettingsStore(app).save(stored().copy(carHotspot = WifiDetails("CarAP", "secret123"), picture = Picture.BEST))
        open(R.string.carlink_settings_cat_general)
        val resolver = shadowOf(app.contentResolver)
        val file = Uri.parse("content://docs/backup.json")
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(file, written)
        AppScreen.click(s(R.string.carlink_backup_action))
        AppScreen.click(s(R.string.carlink_backup_with_passwords))
        answer(file)
        AppScreen.waitFor("backup written") { written.size() > 0 }
        assertTrue(written.toString().contains("secret123"))

        UnifiedSettingsStore(app).save(stored().copy(carHotspot = WifiDetails(), picture = Picture.LIGHT))
        resolver.registerInputStreamSupplier(file) { ByteArrayInputStream(written.toByteArray()) }
        AppScreen.click(s(R.string.carlink_restore_action))
        answer(file)
        AppScreen.waitFor("restore confirm") { shown(R.string.carlink_restore_confirm) }
        AppScreen.click(s(R.string.carlink_restore_confirm))
        assertEquals(WifiDetails("CarAP", "secret123"), stored().carHotspot)
        assertEquals(Picture.BEST, stored().picture)

        val bad = Uri.parse("content://docs/bad.json")
        resolver.registerInputStreamSupplier(bad) { ByteArrayInputStream("not a backup".toByteArray()) }
        AppScreen.click(s(R.string.carlink_restore_action))
        answer(bad)
        AppScreen.waitFor("restore error") { shown(R.string.carlink_restore_error_ok) }
    }

    @Test
    fun versionTapsUnlockTheLab() {
        open(R.string.carlink_settings_cat_general)
        repeat(LAB_TAPS - 1) { AppScreen.click(s(R.string.carlink_settings_version)) }
        assertFalse(stored().labUnlocked)
        AppScreen.click(s(R.string.carlink_settings_version))
        assertTrue(stored().labUnlocked)
        assertTrue(shown(R.string.carlink_settings_lab_toggle))
    }

    /** Answers the document picker the screen opened with [uri]. */
    private fun answer(uri: Uri) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        AppScreen.layout()
    }
}
