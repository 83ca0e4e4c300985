package com.privinor.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
     * Every Car value is larger than its Handheld counterpart, and both sets keep the same
     * internal relations. In each, buttonRadius is half of primaryButton (96 / 2 = 48, 56 / 2 =
     * 28), so a primary button's short ends are fully rounded. secondaryButton equals minTouch,
     * compactMargin equals gutter, and icons shrink from primary to secondary to tertiary. Keep
     * these relations when editing one field. Because this is a data class, a variant can be made
     * with copy() instead of repeating all fields.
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
