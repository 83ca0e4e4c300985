package com.privinor.app.ui.settings

import androidx.compose.runtime.Composable

/** A preset choice: a value with its title and an optional caption, icon and preview. */
class Preset<T>(
    val value: T,
    val title: String,
    val caption: String? = null,
    val icon: Int? = null,
    val enabled: Boolean = true,
    val preview: (@Composable () -> Unit)? = null,
)
