/*
 * Holds a dark Material 3 ColorScheme and a matching CarLinkExtColors set as properties of one
 * object, so each is built once and shared by every reader. The ext set is also what
 * LocalCarLinkColors returns when no provider supplies another, so composables read these values
 * by default.
 */
package com.privinor.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * M3 dark color scheme + CarLink extended colors.
 */
object CarLinkDark {

    /**
     * Slots not named here keep darkColorScheme's defaults; several hex values repeat (background,
     * surface and surfaceDim match, as do secondaryContainer, surfaceVariant and
     * surfaceContainerHigh), so changing one shade means editing each copy.
     */
    val scheme: ColorScheme = darkColorScheme(
        primary = Color(0xFF5BD6F0),
        onPrimary = Color(0xFF03222B),
        primaryContainer = Color(0xFF12343E),
        onPrimaryContainer = Color(0xFFBFF2FB),

        secondary = Color(0xFFA9B3C0),
        onSecondary = Color(0xFF0C1016),
        secondaryContainer = Color(0xFF24282D),
        onSecondaryContainer = Color(0xFFEEF2F6),

        tertiary = Color(0xFF7EE2A8),
        onTertiary = Color(0xFF05301A),

        background = Color(0xFF0C1016),
        onBackground = Color(0xFFEEF2F6),
        surface = Color(0xFF0C1016),
        onSurface = Color(0xFFEEF2F6),
        surfaceVariant = Color(0xFF24282D),
        onSurfaceVariant = Color(0xFFA9B3C0),
        surfaceContainerLowest = Color(0xFF07090D),
        surfaceContainerLow = Color(0xFF12161C),
        surfaceContainer = Color(0xFF1B1E24),
        surfaceContainerHigh = Color(0xFF24282D),
        surfaceContainerHighest = Color(0xFF2C3036),
        surfaceBright = Color(0xFF2C3036),
        surfaceDim = Color(0xFF0C1016),
        inverseSurface = Color(0xFFEEF2F6),
        inverseOnSurface = Color(0xFF0D1117),
        inversePrimary = Color(0xFF006A7E),

        error = Color(0xFFFF7A70),
        onError = Color(0xFF3A0905),
        errorContainer = Color(0xFF3D1715),
        onErrorContainer = Color(0xFFFFD9D5),

        outline = Color(0xFF6E7884),
        outlineVariant = Color(0xFF2A2F37),
        scrim = Color(0xFF000000),
    )

    /**
     * Colors are passed by position, so each of the fifteen binds to the CarLinkExtColors
     * parameter at the same index; inserting or reordering one shifts every later color into
     * another slot.
     */
    val ext: CarLinkExtColors = CarLinkExtColors(
        Color(0xFF8A95A3),
        Color(0xFF7EE2A8),
        Color(0xFFFFB547),
        Color(0xFF3A2A0E),
        Color(0xFFFFE3B8),
        Color(0xFFEEF2F6),
        Color(0xFF9DB8FF),
        Color(0xFF07090D),
        Color(0xFF16324A),
        Color(0xFF111A26),
        Color(0x0FFFFFFF),
        Color(0x1AFFFFFF),
        Color(0x29FFFFFF),
        Color(0x0AFFFFFF),
        Color(0x1AFFFFFF),
    )
}
