/*
 * Holds the fixed look of the app in two sizes, one for car head units and one for handhelds. Each
 * size comes as a preset of spacing and size tokens and a Material typography built through the
 * private style helper. The shape scale and the two font families are shared by both sizes. The
 * two static composition locals hand the chosen preset and UI profile down the tree, and both fall
 * back to the handheld values when no provider sets them.
 */
package com.privinor.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privinor.app.R

/**
 * Size and spacing tokens for the two display classes, car head unit and handheld.
 */
data class CarLinkDimens(
    // ── Touch targets and buttons ──
    val minTouch: Dp,
    val primaryButton: Dp,
    val secondaryButton: Dp,
    val buttonRadius: Dp,
    // ── List row heights ──
    val rowOneLine: Dp,
    val rowTwoLine: Dp,
    val phoneRow: Dp,
    // ── Rail items and rail width ──
    val railItem: Dp,
    val railWidth: Dp,
    // ── Top app bar height ──
    val topBar: Dp,
    // ── Spacing scale ──
    val screenMargin: Dp,
    val compactMargin: Dp,
    val gutter: Dp,
    val targetGap: Dp,
    val cardPadding: Dp,
    // ── Icon and media sizes ──
    val iconPrimary: Dp,
    val iconSecondary: Dp,
    val iconTertiary: Dp,
    val avatarHero: Dp,
    val avatarRow: Dp,
    val statusChip: Dp,
    // ── Component sizing ──
    val focusRing: Dp,
    val sideSheetWidth: Dp,
    val contentMaxWidth: Dp,
) {
    /**
     * Every token in Car is larger than its Handheld counterpart. In both presets buttonRadius is
     * half of primaryButton (96 → 48, 56 → 28), and secondaryButton equals minTouch (76 and 48).
     */
    companion object {
        /**
         * Sizes for car head-unit displays.
         */
        val Car =
            CarLinkDimens(
                minTouch = 76.dp,
                primaryButton = 96.dp,
                secondaryButton = 76.dp,
                buttonRadius = 48.dp,
                rowOneLine = 88.dp,
                rowTwoLine = 112.dp,
                phoneRow = 112.dp,
                railItem = 88.dp,
                railWidth = 400.dp,
                topBar = 88.dp,
                screenMargin = 48.dp,
                compactMargin = 24.dp,
                gutter = 24.dp,
                targetGap = 16.dp,
                cardPadding = 40.dp,
                iconPrimary = 44.dp,
                iconSecondary = 36.dp,
                iconTertiary = 24.dp,
                avatarHero = 76.dp,
                avatarRow = 56.dp,
                statusChip = 48.dp,
                focusRing = 4.dp,
                sideSheetWidth = 560.dp,
                contentMaxWidth = 960.dp,
            )

        /**
         * Sizes for phones and tablets.
         */
        val Handheld =
            CarLinkDimens(
                minTouch = 48.dp,
                primaryButton = 56.dp,
                secondaryButton = 48.dp,
                buttonRadius = 28.dp,
                rowOneLine = 64.dp,
                rowTwoLine = 80.dp,
                phoneRow = 76.dp,
                railItem = 56.dp,
                railWidth = 300.dp,
                topBar = 64.dp,
                screenMargin = 24.dp,
                compactMargin = 16.dp,
                gutter = 16.dp,
                targetGap = 8.dp,
                cardPadding = 24.dp,
                iconPrimary = 32.dp,
                iconSecondary = 24.dp,
                iconTertiary = 18.dp,
                avatarHero = 64.dp,
                avatarRow = 44.dp,
                statusChip = 32.dp,
                focusRing = 3.dp,
                sideSheetWidth = 400.dp,
                contentMaxWidth = 840.dp,
            )
    }
}

/**
 * With no provider above a reader, this yields the Handheld preset. Because the local is static,
 * providing a new value recomposes the whole content under the provider, not only the places that
 * read it.
 */
val LocalCarLinkDimens: ProvidableCompositionLocal<CarLinkDimens> =
    staticCompositionLocalOf { CarLinkDimens.Handheld }

/**
 * This defaults to the handheld profile, matching the default of LocalCarLinkDimens. Nothing here
 * links the two locals, so they stay consistent only if a provider sets both together.
 */
val LocalUiProfile: ProvidableCompositionLocal<UiProfile> =
    staticCompositionLocalOf { UiProfile.HANDHELD }

/**
 * One corner scale for both profiles, stepping 10, 16, 24, 32 and 40 dp, so corner sizes do not
 * grow with the car tokens the way the CarLinkDimens values do.
 */
val CarLinkShapes =
    Shapes(
        extraSmall = RoundedCornerShape(10.dp),
        small = RoundedCornerShape(16.dp),
        medium = RoundedCornerShape(24.dp),
        large = RoundedCornerShape(32.dp),
        extraLarge = RoundedCornerShape(40.dp),
    )

/**
 * These three weights are exactly the ones style() can request when display is false, so each
 * non-display text style has a bundled font file for its weight.
 */
val Inter =
    FontFamily(
        Font(R.font.carlink_inter_regular, FontWeight.Normal),
        Font(R.font.carlink_inter_medium, FontWeight.Medium),
        Font(R.font.carlink_inter_semibold, FontWeight.SemiBold),
    )

/**
 * This family has only a SemiBold file. Every display = true call in both typographies also passes
 * semiBold = true, so those styles ask for the one weight that is bundled.
 */
val InterDisplay =
    FontFamily(
        Font(R.font.carlink_inter_display_semibold, FontWeight.SemiBold),
    )

/**
 * Builds a text style on [Inter] (or [InterDisplay] when [display] is set),
 * with font padding included and the line height centred without trimming.
 */
private fun style(
    size: TextUnit,
    line: TextUnit,
    medium: Boolean = false,
    tracking: TextUnit = 0.sp,
    semiBold: Boolean = false,
    display: Boolean = false,
): TextStyle {
    val family = if (display) InterDisplay else Inter
    // semiBold is checked first, so it wins when both flags are set; for example, semiBold = true
    // with medium = true gives SemiBold. When neither flag is set, the weight is Normal.
    val weight =
        if (semiBold) {
            FontWeight.SemiBold
        } else if (medium) {
            FontWeight.Medium
        } else {
            FontWeight.Normal
        }
    // Because trim is None and alignment is Center, the extra line height is split evenly above
    // and below the text on every line, including the first and last. Font padding stays included
    // on top of that.
    return TextStyle(
        fontSize = size,
        fontWeight = weight,
        fontFamily = family,
        letterSpacing = tracking,
        lineHeight = line,
        platformStyle = PlatformTextStyle(includeFontPadding = true),
        lineHeightStyle =
            LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None,
            ),
    )
}

/**
 * In the car scale, headlineSmall and titleLarge are identical (32/40 sp, Medium), and so are
 * bodyMedium and bodySmall (24/32 sp). The display and large headline styles use negative
 * tracking, while labelSmall uses positive tracking (1.6 sp, SemiBold).
 */
val CarTypography =
    Typography(
        displayLarge = style(96.sp, 100.sp, tracking = (-1.9).sp, semiBold = true, display = true),
        displayMedium = style(64.sp, 72.sp, tracking = (-1).sp, semiBold = true, display = true),
        displaySmall = style(48.sp, 56.sp, tracking = (-0.5).sp, semiBold = true, display = true),
        headlineLarge = style(40.sp, 48.sp, tracking = (-0.4).sp, semiBold = true),
        headlineMedium = style(36.sp, 44.sp, tracking = (-0.3).sp, semiBold = true),
        headlineSmall = style(32.sp, 40.sp, medium = true),
        titleLarge = style(32.sp, 40.sp, medium = true),
        titleMedium = style(28.sp, 36.sp, medium = true),
        titleSmall = style(24.sp, 32.sp, medium = true),
        bodyLarge = style(28.sp, 40.sp),
        bodyMedium = style(24.sp, 32.sp),
        bodySmall = style(24.sp, 32.sp),
        labelLarge = style(28.sp, 32.sp, medium = true),
        labelMedium = style(24.sp, 28.sp, medium = true),
        labelSmall = style(20.sp, 24.sp, tracking = 1.6.sp, semiBold = true),
    )

/**
 * This scale has the same shape as CarTypography at smaller sizes; for example, displayLarge is 56
 * sp here against 96 sp for the car. headlineSmall and titleLarge are again identical (20/26 sp),
 * and labelSmall keeps positive tracking at 1 sp.
 */
val HandheldTypography =
    Typography(
        displayLarge = style(56.sp, 60.sp, tracking = (-1.1).sp, semiBold = true, display = true),
        displayMedium = style(40.sp, 46.sp, tracking = (-0.6).sp, semiBold = true, display = true),
        displaySmall = style(32.sp, 38.sp, tracking = (-0.3).sp, semiBold = true, display = true),
        headlineLarge = style(28.sp, 34.sp, tracking = (-0.2).sp, semiBold = true),
        headlineMedium = style(24.sp, 30.sp, semiBold = true),
        headlineSmall = style(20.sp, 26.sp, medium = true),
        titleLarge = style(20.sp, 26.sp, medium = true),
        titleMedium = style(17.sp, 22.sp, medium = true),
        titleSmall = style(15.sp, 20.sp, medium = true),
        bodyLarge = style(17.sp, 24.sp),
        bodyMedium = style(15.sp, 22.sp),
        bodySmall = style(14.sp, 20.sp),
        labelLarge = style(16.sp, 20.sp, medium = true),
        labelMedium = style(14.sp, 18.sp, medium = true),
        labelSmall = style(12.sp, 16.sp, tracking = 1.sp, semiBold = true),
    )
