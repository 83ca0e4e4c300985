package com.privinor.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape

import com.privinor.app.ui.theme.CarLinkTokens

/**
 * A focus ring: while this element (or one of its children) has focus it draws a border of
 * the theme's focus-ring width in the primary colour. Apply it to anything focusable.
 */
fun Modifier.focusRing(shape: Shape): Modifier = composed {
    // hasFocus rather than isFocused, so the ring also shows while a child holds focus; remember
    // gives each modified element its own flag.
    var focused by remember { mutableStateOf(false) }
    val width = CarLinkTokens.dimens.focusRing
    val color = MaterialTheme.colorScheme.primary
    // Unfocused, an empty Modifier is chained, so nothing extra is drawn or measured.
    this
        .onFocusChanged { focused = it.hasFocus }
        .then(if (focused) Modifier.border(width, color, shape) else Modifier)
}
