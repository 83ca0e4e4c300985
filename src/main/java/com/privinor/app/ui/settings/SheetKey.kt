package com.privinor.app.ui.settings

import com.privinor.core.settings.AdvancedSetting
import com.privinor.core.settings.AdvancedSettings

/**
 * How an open sheet is named as a string key, and how that key is read back.
 */
internal object SheetKey {
    /** Prefix that marks the key of an advanced setting's sheet. */
    private const val ADVANCED = "advanced:"

    /** An essential sheet is keyed by its own name. */
    fun of(sheet: EssentialSheet): String = sheet.name

    /** An advanced setting is keyed by its id behind [ADVANCED]. */
    fun of(setting: AdvancedSetting): String = ADVANCED + setting.id

    /** The inverse of [of] for essential sheets. Null for anything it does not know. */
    fun essential(key: String?): EssentialSheet? = EssentialSheet.entries.find { it.name == key }

    /** The inverse of [of] for advanced settings. Null for anything it does not know. */
    fun advanced(key: String?): AdvancedSetting? {
        // The prefix check stops an essential sheet's name that matches an advanced id from
        // mapping to a setting.
        if (key == null || !key.startsWith(ADVANCED)) return null
        val id = key.removePrefix(ADVANCED)
        // For example "advanced:foo" looks up id "foo". An id not in AdvancedSettings.all gives
        // null rather than failing.
        return AdvancedSettings.all.firstOrNull { it.id == id }
    }
}
