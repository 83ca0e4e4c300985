package com.privinor.app.ui.home

import androidx.compose.ui.graphics.Color

/**
 * Label/value pair with an icon; status colour and click handler are optional.
 */
class StatusItem(
    val label: String,
    val value: String,
    val icon: Int,
    val status: Color?,
    /** Null = the item is not actionable. */
    val onClick: (() -> Unit)? = null,
)
