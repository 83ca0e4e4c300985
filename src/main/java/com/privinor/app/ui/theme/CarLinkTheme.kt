package com.privinor.app.ui.theme

import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/** The window's size classes; the fallback is a phone in portrait. */
val LocalWindowLayout: ProvidableCompositionLocal<WindowLayout> =
    staticCompositionLocalOf { WindowLayout(WidthClass.COMPACT, HeightClass.MEDIUM, 411.dp, 891.dp) }

/** True when the system asks for no animations (animator duration scale 0). */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Size classes of a window measured in dp. */
fun windowLayout(widthDp: Float, heightDp: Float): WindowLayout = WindowLayout(
    width = when {
        widthDp < 600f -> WidthClass.COMPACT
        widthDp < 840f -> WidthClass.MEDIUM
        widthDp < 1200f -> WidthClass.EXPANDED
        else -> WidthClass.LARGE
    },
    height = when {
        heightDp < 480f -> HeightClass.COMPACT
        heightDp < 900f -> HeightClass.MEDIUM
        else -> HeightClass.EXPANDED
    },
    widthDp = widthDp.dp,
    heightDp = heightDp.dp,
)

/**
 * The CarLink theme: Material colours, type and shapes for [profile] and [mode], the CarLink
 * tokens, and the whole UI scaled by [interfaceScale] (a scale of 1.2 makes every dp and sp 20 %
 * larger, so the window counts fewer dp).
 */
@Composable
fun CarLinkTheme(
    profile: UiProfile,
    mode: ThemeMode,
    interfaceScale: Float = 1f,
    liteRendering: Boolean = false,
    content: @Composable () -> Unit,
) {
    val dark = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.FOLLOW_SYSTEM -> isSystemInDarkTheme()
    }
    val base = LocalDensity.current
    val density = remember(base, interfaceScale) { Density(base.density * interfaceScale, base.fontScale) }
    val config = LocalConfiguration.current
    val context = LocalContext.current
    val reduceMotion = remember(context) {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
    val layout = windowLayout(config.screenWidthDp / interfaceScale, config.screenHeightDp / interfaceScale)
    val car = profile == UiProfile.CAR
    MaterialTheme(
        colorScheme = if (dark) CarLinkDark.scheme else CarLinkLight.scheme,
        typography = if (car) CarTypography else HandheldTypography,
        shapes = CarLinkShapes,
    ) {
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalCarLinkColors provides if (dark) CarLinkDark.ext else CarLinkLight.ext,
            LocalCarLinkDimens provides if (car) CarLinkDimens.Car else CarLinkDimens.Handheld,
            LocalUiProfile provides profile,
            LocalWindowLayout provides layout,
            LocalReduceMotion provides reduceMotion,
            LocalLiteRendering provides liteRendering,
            content = content,
        )
    }
}
