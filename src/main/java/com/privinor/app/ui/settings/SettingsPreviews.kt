/*
 * Supplies fixed sample state to the Settings composable and renders it in three Compose previews.
 * previewEngineValues gives every advanced setting a string value, and settingsPreviewUi folds it,
 * together with a fixed wireless adapter, connection flags and display prefs, into one SettingsUi;
 * its Boolean flags switch single fields. Each preview wraps Settings in CarLinkTheme with a UI
 * profile and the dark theme, and passes NoOpSettingsCallbacks. The previews differ only in
 * device, profile and the flags they pass.
 */
package com.privinor.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import com.privinor.app.ui.ConnectionPrefs
import com.privinor.app.ui.DisplayPrefs
import com.privinor.app.ui.theme.CarLinkTheme
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfile
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.settings.AdvancedSettings
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.Control
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.Picture
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.WheelAction
import com.privinor.core.settings.WifiDetails

/**
 * A canned per-engine value map so the decoder section renders fully. Toggles in a fixed set
 * default on, the rest off; choices take the third option when there are more than two, else the first.
 */
internal val previewEngineValues: Map<String, String> =
    AdvancedSettings.all.associate { setting ->
        setting.id to
            when (val c = setting.control) {
                is Control.Toggle -> (setting.id in setOf("cp_hevc", "cp_focus", "cp_echo", "aa_sink", "aa_stretch")).toString()
                is Control.Choice -> c.options.let { o -> o.getOrNull(if (c.options.size <= 2) 0 else 2) ?: c.options.first() }.value
            }
    }

/** The [SettingsUi] the previews render. */
internal fun settingsPreviewUi(
    showAdvanced: Boolean = false,
    lab: Boolean = false,
    paused: Boolean = false,
    schedule: Boolean = false,
    customPicture: Boolean = false,
    byd: Boolean = true,
    loading: Boolean = false,
    // An explicit brand wins; otherwise `byd` picks BYD or no brand.
    carBrand: CarBrand? = null,
    wheelKeys: Map<WheelAction, Int> = emptyMap(),
): SettingsUi =
    SettingsUi(
        settings =
            UnifiedSettings(
                automaticConnection = ConnectionMethod.AUTOMATIC,
                wirelessAdapter = WifiDetails("BYD-Seal-4F2A", "drive2024go"),
                wiredAdapter = WifiDetails(),
                picture =
                    if (customPicture) Picture.CUSTOM else Picture.AUTOMATIC,
                display =
                    if (schedule) DayNight.SCHEDULE else DayNight.AUTOMATIC,
                showAdvanced = showAdvanced,
                labUnlocked = lab,
                wheelActionKeys = wheelKeys,
            ),
        connection =
            ConnectionPrefs(
                adapterConnected = true,
                audioStarted = true,
                videoStarted = false,
                streaming = !paused,
            ),
        display =
            DisplayPrefs(
                themeMode = ThemeMode.FOLLOW_SYSTEM,
                uiProfile = UiProfileMode.AUTO,
                dimLevel = 1.0f,
            ),
        "Garage Wi-Fi",
        byd,
        "1.0.0",
        decoderValues = if (loading) null else previewEngineValues,
        carBrand = carBrand ?: if (byd) CarBrand.BYD else null,
        wheelDetectedKeys = null,
    )

// Handheld, car and car-with-advanced-section previews of the settings screen.
@Preview(name = "settings.phone", device = Devices.PHONE, showBackground = true, backgroundColor = 0xFF000000)
@Composable
private fun SettingsPhonePreview() =
    CarLinkTheme(UiProfile.HANDHELD, ThemeMode.DARK) {
        // All defaults apply here: byd is true, so the brand is BYD; loading is false, so decoder
        // values are filled in; paused is false, so streaming is on; and the advanced section
        // stays hidden.
        Settings(ui = settingsPreviewUi(), callbacks = NoOpSettingsCallbacks)
    }

/**
 * This preview builds the same UI state as the phone one. Only the device and the CAR profile
 * passed to CarLinkTheme differ, so any layout change comes from the profile.
 */
@Preview(name = "settings.car", device = Devices.AUTOMOTIVE_1024p, showBackground = true, backgroundColor = 0xFF000000)
@Composable
private fun SettingsCarPreview() =
    CarLinkTheme(UiProfile.CAR, ThemeMode.DARK) {
        Settings(ui = settingsPreviewUi(), callbacks = NoOpSettingsCallbacks)
    }

/**
 * showAdvanced = true reveals the advanced section. Because loading stays false, that section gets
 * previewEngineValues instead of null and renders every setting.
 */
@Preview(name = "advanced", device = Devices.AUTOMOTIVE_1024p, showBackground = true, backgroundColor = 0xFF000000)
@Composable
private fun SettingsAdvancedPreview() =
    CarLinkTheme(UiProfile.CAR, ThemeMode.DARK) {
        // paused = true turns streaming off through streaming = !paused. The adapter still reports
        // connected with audio started, so this preview shows the paused connection state next to
        // the advanced section.
        Settings(
            ui = settingsPreviewUi(
                showAdvanced = true,
                paused = true,
            ),
            callbacks = NoOpSettingsCallbacks,
        )
    }
