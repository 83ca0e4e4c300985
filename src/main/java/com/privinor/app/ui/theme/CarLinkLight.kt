/*
 * Holds a fixed light color palette for Compose: a Material 3 color scheme with explicit ARGB
 * values, plus a CarLinkExtColors set of extra colors. Both are read-only properties of a
 * singleton, built once when the object is first used, so every reader shares the same instances.
 */
package com.privinor.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

object CarLinkLight {
    /**
     * Roles not passed here, such as tertiaryContainer, keep the lightColorScheme defaults;
     * background and surface share one value, so surfaces don't stand out from the page.
     */
    val scheme: ColorScheme = lightColorScheme(
        primary = Color(0xFF006A7E),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = Color(0xFFCBEFF6),
        onPrimaryContainer = Color(0xFF00303A),
        inversePrimary = Color(0xFF5BD6F0),
        secondary = Color(0xFF46505C),
        onSecondary = Color(0xFFFFFFFF),
        secondaryContainer = Color(0xFFDDE2E8),
        onSecondaryContainer = Color(0xFF0D1117),
        tertiary = Color(0xFF18703F),
        onTertiary = Color(0xFFFFFFFF),
        background = Color(0xFFE8EBEF),
        onBackground = Color(0xFF0D1117),
        surface = Color(0xFFE8EBEF),
        onSurface = Color(0xFF0D1117),
        surfaceVariant = Color(0xFFE4E8EC),
        onSurfaceVariant = Color(0xFF46505C),
        surfaceDim = Color(0xFFDADFE5),
        surfaceBright = Color(0xFFFFFFFF),
        surfaceContainerLowest = Color(0xFFFFFFFF),
        surfaceContainerLow = Color(0xFFF7F8FA),
        surfaceContainer = Color(0xFFF1F3F5),
        surfaceContainerHigh = Color(0xFFE4E8EC),
        surfaceContainerHighest = Color(0xFFDADFE5),
        outline = Color(0xFF77818C),
        outlineVariant = Color(0xFFC9CFD6),
        scrim = Color(0xFF000000),
        inverseSurface = Color(0xFF1B1E24),
        inverseOnSurface = Color(0xFFEEF2F6),
        error = Color(0xFFC2352B),
        onError = Color(0xFFFFFFFF),
        errorContainer = Color(0xFFFCDAD6),
        onErrorContainer = Color(0xFF410002),
    )

    /**
     * Colors are passed by position, so their order must match the CarLinkExtColors constructor,
     * and a swap would go unnoticed. Values are ARGB; for example, 0x9EFFFFFF is white at 158/255
     * alpha, about 62%.
     */
    val ext: CarLinkExtColors = CarLinkExtColors(
        Color(0xFF5A6470),
        Color(0xFF18703F),
        Color(0xFF965A00),
        Color(0xFFFFE3B8),
        Color(0xFF2B1700),
        Color(0xFF0D1117),
        Color(0xFF2F5BD0),
        Color(0xFF07090D),
        Color(0xFFF3EEE6),
        Color(0xFFDDE2E8),
        Color(0x9EFFFFFF),
        Color(0xC7FFFFFF),
        Color(0xE6FFFFFF),
        Color(0x1A0D1117),
        Color(0x1A0D1117),
    )
}
