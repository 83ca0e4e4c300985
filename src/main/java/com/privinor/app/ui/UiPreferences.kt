package com.privinor.app.ui

import android.content.Context
import android.content.SharedPreferences
import com.privinor.app.ui.theme.RenderingMode
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.app.update.UpdatePrefs
import com.privinor.core.connection.DeviceCapabilities
import com.privinor.core.detect.ScreenType

/**
 * Interface settings persisted in SharedPreferences, together with the update preferences.
 */
internal class UiPreferences(context: Context) : UpdatePrefs {
    /**
     * The application context is kept, so holding this object never keeps a passed-in Activity
     * alive.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether the floating switcher is shown. Constrained devices default to off. */
    var floatingSwitcher: Boolean
        get() = prefs.getBoolean(KEY_FLOATING_SWITCHER, !DeviceCapabilities.signals(app).constrained)
        set(value) = prefs.edit().putBoolean(KEY_FLOATING_SWITCHER, value).apply()

    /** Whether the setup has been completed. */
    var setupDone: Boolean
        get() = prefs.getBoolean(KEY_SETUP_DONE, false)
        set(value) = prefs.edit().putBoolean(KEY_SETUP_DONE, value).apply()

    /**
     * The colour scheme — [ThemeMode.FOLLOW_SYSTEM] by default.
     */
    var themeMode: ThemeMode
        get() = enumOr(prefs.getString(KEY_THEME, null), ThemeMode.FOLLOW_SYSTEM)
        set(value) = prefs.edit().putString(KEY_THEME, value.name).apply()

    /** The layout profile, [UiProfileMode.AUTO] by default. Setting it also applies
     *  [ScreenType]'s handheld override (see [applyScreenType]). */
    var uiProfileMode: UiProfileMode
        get() = enumOr(prefs.getString(KEY_PROFILE, null), UiProfileMode.AUTO)
        set(value) {
            // Saved first, then pushed to ScreenType so the change applies at once. Reading the
            // property never reapplies the override.
            prefs.edit().putString(KEY_PROFILE, value.name).apply()
            applyScreenType(value)
        }

    /** The interface size factor; defaults to 1.0. */
    var interfaceScale: Float
        get() = prefs.getFloat(KEY_SCALE, 1f)
        set(value) = prefs.edit().putFloat(KEY_SCALE, value).apply()

    /** The rendering mode, [RenderingMode.AUTO] by default. */
    var renderingMode: RenderingMode
        get() = enumOr(prefs.getString(KEY_RENDERING, null), RenderingMode.AUTO)
        set(value) = prefs.edit().putString(KEY_RENDERING, value.name).apply()

    /**
     * These names are what is stored on disk. Renaming the file or a key makes saved values read
     * as defaults. Enums are stored by constant name, so renaming a constant makes it fall back
     * too.
     */
    companion object {
        private const val PREFS = "carlink"
        private const val KEY_FLOATING_SWITCHER = "floating_switcher"
        private const val KEY_SETUP_DONE = "setup_done"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_PROFILE = "ui_profile_mode"
        private const val KEY_SCALE = "interface_scale"
        private const val KEY_RENDERING = "rendering_mode"
        private const val KEY_AUTO_UPDATES = "update_auto_check"
        private const val KEY_IGNORED_UPDATE = "update_ignored_tag"
        private const val KEY_LAST_UPDATE_CHECK = "update_last_check"
        private const val KEY_TEST_VERSIONS = "update_test_versions"

        /** Selectable interface sizes. */
        val INTERFACE_SCALES = listOf(0.9f, 1f, 1.15f, 1.3f)
    }

    /**
     * Automatic checks are on until the user turns them off.
     */
    override var autoCheckUpdates: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATES, true)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_UPDATES, value).apply() }

    /**
     * Writing null removes the key, so the getter returns null again.
     */
    override var ignoredUpdateTag: String?
        get() = prefs.getString(KEY_IGNORED_UPDATE, null)
        set(value) { prefs.edit().putString(KEY_IGNORED_UPDATE, value).apply() }

    /**
     * 0 means no check has been recorded yet.
     */
    override var lastUpdateCheckMillis: Long
        get() = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, value).apply() }

    override var testVersions: Boolean
        get() = prefs.getBoolean(KEY_TEST_VERSIONS, false)
        set(value) { prefs.edit().putBoolean(KEY_TEST_VERSIONS, value).apply() }

    /** Parses a persisted enum by name, falling back for null or unknown values instead of
     *  throwing. */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, fallback: T): T =
        name?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback
}

/**
 * Applies a profile choice to [ScreenType]'s handheld override: AUTO clears the force, the fixed
 * modes pin it.
 */
fun applyScreenType(mode: UiProfileMode) {
    // Null clears a forced value, so AUTO leaves handheld detection to ScreenType.
    ScreenType.forcedHandheld =
        when (mode) {
            UiProfileMode.AUTO -> null
            UiProfileMode.CAR -> false
            UiProfileMode.HANDHELD -> true
        }
}
