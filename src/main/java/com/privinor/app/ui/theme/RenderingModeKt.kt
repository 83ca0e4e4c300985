@file:JvmName("RenderingModeKt")

package com.privinor.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * App-global LITE/FULL flag for the Carlink theme. Defaults false so previews / isolated
 * hosts without a provider render the full look.
 */
val LocalLiteRendering: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
