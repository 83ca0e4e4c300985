package com.privinor.app.ui.setup

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString

/**
 * One step's finished copy. Every value is already built; resource lookups stay in the
 * composables that render it.
 */
internal class Copy(
    val eyebrow: String,
    val color: Color,
    val title: AnnotatedString,
    val body: String?,
)
