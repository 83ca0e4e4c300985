/*
 * Declares one immutable bundle of extra Compose colors for text, status states, two engine
 * accents and the atmosphere and glass surfaces.
 */
package com.privinor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every field is a required val with no default, so each palette sets all fifteen colors, and
 * variants come from the data class copy().
 */
data class CarLinkExtColors(
    val onSurfaceTertiary: Color,
    val success: Color,
    val warning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
    val engineCarPlay: Color,
    val engineAndroidAuto: Color,
    /* ── Atmosphere + glass ── */
    val bgDeep: Color,
    val atmosphereLight: Color,
    val atmosphereFill: Color,
    val glassFill: Color,
    val glassFillPressed: Color,
    val glassStrokeTop: Color,
    val glassStrokeBottom: Color,
    val hairline: Color,
)
