package com.privinor.app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.privinor.app.R
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.core.Engine
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport

/**
 * Shared component primitives: the two-layer [CarLinkMark], the [CarIcon] atom, [TertiaryButton],
 * [phoneIcon], [engineName], [transportName] and [PhoneAvatar]. Sized against [CarLinkTokens.dimens].
 */

/**
 * The CarLink brand mark, drawn as two stacked layers: the primary layer tinted with [primaryTint]
 * (`MaterialTheme.colorScheme.onSurface` by default) and the accent layer tinted with [accentTint]
 * (`MaterialTheme.colorScheme.primary` by default). Caller owns size + position — pass a
 * [Modifier.size] for the target dp.
 */
@Composable
fun CarLinkMark(
    modifier: Modifier = Modifier,
    primaryTint: Color = MaterialTheme.colorScheme.onSurface,
    accentTint: Color = MaterialTheme.colorScheme.primary,
) {
    // Both layers use matchParentSize, which gives the Box no size of its own. Without a size in
    // the caller's modifier the mark measures zero and draws nothing.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Icon(
            painter = painterResource(R.drawable.carlink_logo_mark_primary),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            tint = primaryTint,
        )
        // The accent layer is drawn second, so it paints over the primary layer wherever the two
        // overlap. Swapping the two calls would put the primary layer on top.
        Icon(
            painter = painterResource(R.drawable.carlink_logo_mark_accent),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            tint = accentTint,
        )
    }
}

/**
 * Themed icon atom — a small `Icon` wrapper with default sizing from
 * [CarLinkTokens.dimens] `iconSecondary` and default tint from `MaterialTheme.colorScheme.onSurface`.
 */
@Composable
fun CarIcon(
    @DrawableRes icon: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = CarLinkTokens.dimens.iconSecondary,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) {
    // size is chained after the caller's modifier. A size already set in that modifier fixes the
    // constraints first and wins over the size parameter.
    Icon(
        painter = painterResource(icon),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/**
 * Tertiary low-emphasis text button. Sized against [CarLinkTokens.dimens] (minimum height
 * `minTouch`, corner `buttonRadius`); the label uses `labelLarge` type and is capped at two lines.
 * Pass an [icon] for a leading-glyph variant; omit for the plain text path.
 */
@Composable
fun TertiaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int? = null,
) {
    val d = CarLinkTokens.dimens
    TextButton(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = d.minTouch),
        shape = RoundedCornerShape(d.buttonRadius),
    ) {
        if (icon != null) {
            // The icon is 4.dp larger than the iconTertiary token.
            CarIcon(
                icon = icon,
                contentDescription = null, // decorative — the Text label carries the meaning
                size = d.iconTertiary + 4.dp,
                tint = MaterialTheme.colorScheme.primary,
            )
            // The spacer only exists when an icon does, so the plain text variant has no leading
            // gap.
            Spacer(Modifier.width(8.dp))
        }
        // Labels longer than two lines are cut off.
        Text(text, maxLines = 2, style = MaterialTheme.typography.labelLarge)
    }
}

/** Drawable for each [PhoneKind], used as the [PhoneAvatar] glyph. */
fun phoneIcon(kind: PhoneKind): Int =
    when (kind) {
        // This when has no else branch, so adding a PhoneKind value fails to compile until it gets
        // a drawable here.
        PhoneKind.IPHONE -> R.drawable.carlink_ic_phone_iphone
        PhoneKind.ANDROID -> R.drawable.carlink_ic_android
        PhoneKind.UNKNOWN -> R.drawable.carlink_ic_device_unknown
    }

/**
 * Display name for an [Engine], taken from the `carlink_engine_*` string resources instead of
 * the enum name.
 */
@Composable
fun engineName(engine: Engine): String =
    stringResource(if (engine == Engine.CARPLAY) R.string.carlink_engine_carplay else R.string.carlink_engine_android_auto)

/**
 * Display name for a [Transport], taken from the `carlink_transport_*` string resources instead of
 * the enum name.
 */
@Composable
fun transportName(transport: Transport): String =
    stringResource(if (transport == Transport.USB) R.string.carlink_transport_usb else R.string.carlink_transport_wireless)

/**
 * Circular phone avatar — a [CircleShape]-clipped tile around a [CarIcon] at half the tile size.
 * Active state paints the tile `primaryContainer` with an `onPrimaryContainer` glyph; inactive
 * uses `surfaceContainerHighest` with an `onSurface` glyph. The caller picks [size].
 */
@Composable
fun PhoneAvatar(
    kind: PhoneKind,
    size: Dp,
    modifier: Modifier = Modifier,
    active: Boolean = false,
) {
    val bg = if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHighest
    // clip comes before background so the fill is cut to the circle. If background came first, the
    // tile would paint as a square.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is always half the tile, so a 48.dp avatar gets a 24.dp icon centred in it.
        CarIcon(
            icon = phoneIcon(kind),
            contentDescription = null, // decorative
            size = size * 0.5f,
            tint = if (active) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
        )
    }
}
