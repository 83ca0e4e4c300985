/*
 * Exposes CarLinkExtColors via a static composition local that defaults to CarLinkDark.ext when
 * unprovided.
 */
package com.privinor.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalCarLinkColors: ProvidableCompositionLocal<CarLinkExtColors> = staticCompositionLocalOf { CarLinkDark.ext }
