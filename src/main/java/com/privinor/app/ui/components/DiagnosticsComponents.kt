/*
 * Supplies Compose building blocks for the diagnostics and about screens: a responsive tile grid,
 * QR code rendering, a captioned QR panel, a modal sheet and a credit row. StatGrid measures its
 * width to choose a column count and fills each row from a caller-supplied tile lambda. qrBitmap
 * turns a string into a one-pixel-per-module bitmap, QrCode picks theme-aware colours and caches
 * that bitmap, and QrPanel places a QrCode above a title and a shortened url. CarSheet hosts
 * arbitrary content in a dialog drawn over its own scrim, either full-screen on compact widths or
 * as a side sheet otherwise, with a one-time enter animation.
 */
package com.privinor.app.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.privinor.app.R
import com.privinor.app.ui.premium.RoundGlassIconButton
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.CarMotion
import com.privinor.app.ui.theme.LocalReduceMotion
import com.privinor.app.ui.theme.UiProfile
import com.privinor.app.ui.theme.WidthClass
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

// Lays out count tiles in rows, fitting as many columns of at least minTileWidth
// as the available width allows, up to maxColumns.
@Composable
fun StatGrid(
    count: Int,
    modifier: Modifier = Modifier,
    minTileWidth: Dp = if (CarLinkTokens.profile == UiProfile.CAR) 240.dp else 150.dp,
    maxColumns: Int = 4,
    tile: @Composable (index: Int, tileModifier: Modifier) -> Unit,
) {
    // The same gap separates both columns and rows.
    val gap = CarLinkTokens.dimens.targetGap
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // n tiles fit when n * minTileWidth + (n - 1) * gap <= maxWidth, which rearranges to this
        // quotient; e.g. maxWidth 700dp, minTileWidth 150dp, gap 16dp gives 716 / 166 = 4.3, so 4
        // columns, while the 240dp car width gives 716 / 256 = 2.8, so 2. The lower bound of 1
        // keeps the step below non-zero on narrow widths.
        val columns = ((maxWidth + gap) / (minTileWidth + gap)).toInt().coerceIn(1, maxColumns)
        // Each row starts at a multiple of columns; with count 5 and 2 columns the rows start at
        // 0, 2 and 4, and the last row holds tile 4 plus a weighted Spacer so it stays the same
        // width as full rows. IntrinsicSize.Min with fillMaxHeight makes each tile in a row as
        // tall as the row's tallest tile; count 0 draws no rows.
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            (0 until count step columns).forEach { first ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                ) {
                    (first until first + columns).forEach { i ->
                        if (i < count) tile(i, Modifier.weight(1f).fillMaxHeight())
                        else Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

// Encodes content as a QR bitmap, trying medium then low error correction; null on failure.
fun qrBitmap(content: String, dark: Int, light: Int): ImageBitmap? = runCatching {
    // firstNotNullOf tries level M first and falls back to L, which holds more data, so longer
    // content can still encode; if both fail it throws NoSuchElementException, which the outer
    // runCatching turns into a null result.
    val matrix =
        listOf(ErrorCorrectionLevel.M, ErrorCorrectionLevel.L).firstNotNullOf { level ->
            runCatching {
                // Width and height of 0 with margin 0 yield a matrix of exactly one cell per
                // module and no quiet zone; QrCode supplies the quiet zone with padding.
                QRCodeWriter()
                    .encode(
                        content,
                        BarcodeFormat.QR_CODE,
                        0,
                        0,
                        mapOf(
                            EncodeHintType.MARGIN to 0,
                            EncodeHintType.ERROR_CORRECTION to level,
                            EncodeHintType.CHARACTER_SET to "UTF-8",
                        ),
                    )
            }.getOrNull()
        }
    val width = matrix.width
    val height = matrix.height
    // Row-major fill: index i maps to x = i % width and y = i / width, so with a width of 21, i =
    // 22 reads module (1, 1); set modules get the dark colour.
    val pixels = IntArray(width * height) { i -> if (matrix.get(i % width, i / width)) dark else light }
    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
}.getOrNull()

@Composable
fun QrCode(
    content: String,
    size: Dp,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // A background luminance below 0.5 counts as a dark theme; the colours are then swapped so
    // that the field is light and the modules are dark in both themes.
    val darkTheme = scheme.background.luminance() < 0.5f
    val field = if (darkTheme) scheme.onSurface else scheme.surfaceContainerLowest
    val modules = if (darkTheme) scheme.background else scheme.onSurface
    // Re-encodes only when the content or either colour changes; note the argument order, with
    // modules passed as the dark colour and the field as the light one.
    val bitmap = remember(content, field, modules) { qrBitmap(content, modules.toArgb(), field.toArgb()) }
    // The padding of a tenth of the size acts as the quiet zone, so a 200dp code leaves 160dp for
    // the modules; the description sits on this box because the Image below has none. If encoding
    // fails, only the coloured field is drawn.
    Box(
        modifier
            .size(size)
            .clip(MaterialTheme.shapes.small)
            .background(field)
            .padding(size / 10)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            // Keeps the image laid out left-to-right whatever the surrounding layout direction is.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // FilterQuality.None keeps module edges sharp while ContentScale.Fit enlarges the
                // small bitmap.
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.None,
                )
            }
        }
    }
}

// Shows a QR code for url with its title and the url without the https:// prefix.
@Composable
fun QrPanel(title: String, url: String, size: Dp, modifier: Modifier = Modifier) {
    val display = url.removePrefix("https://")
    Column(
        modifier.width(size),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The full url is encoded, while the accessibility text and the caption use the shortened
        // form.
        QrCode(url, size, stringResource(R.string.carlink_about_qr_a11y, display))
        Spacer(Modifier.height(12.dp))
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = ltr(display),
            color = CarLinkTokens.colors.onSurfaceTertiary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Back and system dismiss requests call onBack, which defaults to onDismiss; tapping the scrim or
 * the close button always calls onDismiss.
 */
@Composable
fun CarSheet(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = onDismiss,
    showBackArrow: Boolean = false,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read outside the Dialog and provided again inside it, so the dialog content uses the
    // caller's density.
    val density = LocalDensity.current
    val layout = CarLinkTokens.layout
    val dimens = CarLinkTokens.dimens
    val reduceMotion = LocalReduceMotion.current
    // Compact widths get a full-screen sheet; every other width class gets a side sheet aligned to
    // the end edge.
    val fullScreen = layout.width == WidthClass.COMPACT

    // Turning off the platform default width lets the window span the screen, and turning off
    // decorFitsSystemWindows lets it draw behind system bars, which is why the content later
    // applies safeDrawing insets.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        CompositionLocalProvider(LocalDensity provides density) {
            // Disable the platform dim; the sheet draws its own scrim below.
            (LocalView.current.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
            // Snap (duration 0) when reduce motion is on.
            val visible = remember { MutableTransitionState(false).apply { targetState = true } }
            val duration = if (reduceMotion) 0 else CarMotion.MEDIUM
            // Used with a null indication so that tapping the scrim shows no ripple.
            val source = remember { MutableInteractionSource() }

            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.scrim.copy(alpha = .55f))
                        .clickable(interactionSource = source, indication = null, onClick = onDismiss),
                contentAlignment = Alignment.CenterEnd,
            ) {
                val transition =
                    if (fullScreen) {
                        // The full-screen sheet rises from an eighth of its height, e.g. from
                        // 100px below on an 800px sheet.
                        slideInVertically(tween(duration, easing = CarMotion.emphasizedDecelerate)) { it / 8 } +
                            fadeIn(tween(duration))
                    } else {
                        // Side sheet slides in from a quarter of its width.
                        slideInHorizontally(tween(duration, easing = CarMotion.emphasizedDecelerate)) { it / 4 } +
                            fadeIn(tween(duration))
                    }
                // visible starts false with target true, so the enter transition plays once on
                // first composition; nothing ever sets the target back to false, so no exit
                // animation runs.
                AnimatedVisibility(visible, enter = transition) {
                    val sheetModifier =
                        if (fullScreen) {
                            Modifier.fillMaxSize()
                        } else {
                            // The width is capped at 90% of the window; e.g. with a 1000dp window
                            // it never exceeds 900dp, even if sideSheetWidth + 160dp is larger.
                            Modifier
                                .fillMaxHeight()
                                .width(minOf(dimens.sideSheetWidth + 160.dp, layout.widthDp * .9f))
                        }
                    // The empty click handler consumes taps on the sheet so they do not reach the
                    // scrim, which would dismiss it.
                    val sourceSheet = remember { MutableInteractionSource() }
                    // Only the start corners are rounded on the side sheet, as they face the
                    // centre of the screen.
                    Surface(
                        modifier =
                            modifier
                                .then(sheetModifier)
                                .clickable(interactionSource = sourceSheet, indication = null) {},
                        shape = if (fullScreen) RoundedCornerShape(0.dp) else RoundedCornerShape(topStart = 40.dp, bottomStart = 40.dp),
                        color =
                            if (MaterialTheme.colorScheme.background.luminance() < 0.5f) {
                                MaterialTheme.colorScheme.surfaceContainer
                            } else {
                                MaterialTheme.colorScheme.surfaceContainerLow
                            },
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ) {
                        // Insets are applied here because the dialog window draws edge to edge.
                        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = dimens.topBar + 16.dp)
                                    .padding(horizontal = dimens.gutter),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                if (showBackArrow) {
                                    RoundGlassIconButton(
                                        R.drawable.carlink_ic_arrow_back,
                                        stringResource(R.string.carlink_back),
                                        onBack,
                                    )
                                    Spacer(Modifier.width(16.dp))
                                }
                                Text(
                                    title,
                                    modifier =
                                        Modifier.weight(1f).semantics {
                                            // As a polite live region, a changed title is
                                            // announced without interrupting current speech.
                                            heading()
                                            liveRegion = LiveRegionMode.Polite
                                        },
                                    maxLines = 2,
                                    style = MaterialTheme.typography.headlineMedium,
                                )
                                RoundGlassIconButton(
                                    R.drawable.carlink_ic_close,
                                    stringResource(R.string.carlink_about_close),
                                    onDismiss,
                                )
                            }
                            // weight(1f) gives the body whatever height the header leaves; the
                            // bottom gutter is added only when scrolling, so non-scrolling content
                            // can reach the bottom inset.
                            Column(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                                        .padding(horizontal = dimens.gutter)
                                        .padding(bottom = if (scrollable) dimens.gutter else 0.dp),
                            ) { content() }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun CreditItem(
    name: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    // Merging descendants makes the name and body a single accessibility node that is read
    // together.
    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .semantics(mergeDescendants = true) {},
    ) {
        Text(
            name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
