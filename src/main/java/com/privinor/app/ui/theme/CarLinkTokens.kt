package com.privinor.app.ui.theme

import androidx.compose.runtime.Composable

/**
 * Accessor façade for the CarLink design system.
 *
 * Screens read `CarLinkTokens.colors.*`, `.dimens.*`, `.layout` and `.profile` instead of
 * importing each constant. Each property simply reads the ambient CompositionLocal, so the
 * call-sites themselves stay valid @Composable expressions.
 */
object CarLinkTokens {
    val colors: CarLinkExtColors
        @Composable get() = LocalCarLinkColors.current

    val dimens: CarLinkDimens
        @Composable get() = LocalCarLinkDimens.current

    val layout: WindowLayout
        @Composable get() = LocalWindowLayout.current

    val profile: UiProfile
        @Composable get() = LocalUiProfile.current
}
