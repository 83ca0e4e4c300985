package com.privinor.app.ui.settings

import com.privinor.app.ui.Route
import com.privinor.app.ui.theme.RenderingMode
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.AdvancedSetting
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.WifiDetails

/**
 * The actions the Settings UI can trigger. Every default below is a no-op, so
 * [SettingsPreviewActions] can stand in for design preview.
 *
 * [update] takes a transform from the current settings to the new ones.
 */
interface SettingsActions {
    /**
     * The default drops the transform without applying it, so saveCarHotspot, which is built on
     * update, stores nothing unless an implementation overrides this method.
     * SettingsPreviewActions keeps every default, so in preview the hotspot and password reads
     * also return null.
     */
    fun update(change: (UnifiedSettings) -> UnifiedSettings) {}

    // -- Toggles --

    fun setAutoConnectBluetooth(on: Boolean) {}
    /**
     * Each toggle receives the requested new state and returns nothing, so no caller learns here
     * whether the change took effect.
     */
    fun setAutoConnectUsb(on: Boolean) {}
    fun setStartOnBoot(on: Boolean) {}
    fun setFloatingSwitcher(on: Boolean) {}
    fun setAndroidAutoOnScreen(on: Boolean) {}
    fun setWirelessOnExternalBluetooth(on: Boolean) {}
    fun setRootMode(on: Boolean) {}
    fun setAutoCarHotspot(on: Boolean) {}
    // Opens the system screen for the "Display over other apps" (overlay) permission.
    fun openOverlayPermission() {}

    fun resumeAutoConnect() {}

    // -- Appearance --

    fun setThemeMode(mode: ThemeMode) {}
    fun setUiProfileMode(mode: UiProfileMode) {}
    fun setInterfaceScale(scale: Float) {}
    fun setRenderingMode(mode: RenderingMode) {}

    /** Sets one advanced setting to [value]. */
    fun setAdvanced(setting: AdvancedSetting, value: String) {}

    // -- System --

    fun openBluetoothSettings() {}
    fun openAppSettings() {}

    fun setCarBrand(brand: CarBrand) {}

    /** Opens [route]. */
    fun navigate(route: Route) {}

    /** Returns to the projection screen. */
    fun returnToProjection() {}

    // -- Car hotspot --

    /** The current car-hotspot config, or null when unavailable. */
    suspend fun readCarHotspot(): WifiDetails? = null

    /** The saved password for [ssid], or null if unavailable. */
    suspend fun readSavedWifiPassword(ssid: String): String? = null

    /** Stores [details] as the car hotspot in the settings. */
    fun saveCarHotspot(details: WifiDetails) = update { it.copy(carHotspot = details) }

    // -- Phone history --

    /** Forgets [phone] and pairs it again. */
    fun forgetAndRepair(phone: PairedPhone) {}

    // -- Backup / restore --

    fun backupSettings() {}
    fun restoreSettings() {}
}
