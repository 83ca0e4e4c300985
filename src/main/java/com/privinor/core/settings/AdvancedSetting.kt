package com.privinor.core.settings

import androidx.annotation.StringRes
import com.privinor.core.core.Engine

/**
 * One advanced setting: which engine and category it belongs to, its tier, its title and
 * description strings, when a change takes effect, and the control that reads and writes it.
 *
 * @property overrides the fallback this value replaces, or null.
 */
data class AdvancedSetting(
    val id: String,
    val engine: Engine,
    val category: SettingsCategory,
    val tier: Tier,
    @param:StringRes val title: Int,
    @param:StringRes val description: Int,
    val applies: Applies,
    val control: Control,
    val overrides: Overrides? = null,
)
