package com.privinor.core.settings

import androidx.annotation.StringRes

/** One step of a choice: the value the engine stores and a label to show. */
data class SettingOption(
    val value: String,
    @get:StringRes val label: Int,
)
