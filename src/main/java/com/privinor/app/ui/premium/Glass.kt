package com.privinor.app.ui.premium

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import java.util.Locale

/** Fully rounded ends: badges, chips, buttons. */
val pillShape: Shape = RoundedCornerShape(percent = 50)

/** The hairline rim of glass surfaces: lighter at the top, darker at the bottom. */
@Composable
fun glassBorder(): BorderStroke {
    val c = CarLinkTokens.colors
    return BorderStroke(1.dp, Brush.verticalGradient(listOf(c.glassStrokeTop, c.glassStrokeBottom)))
}

/** A translucent panel with the glass rim; clickable when [onClick] is given. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.large,
    padding: PaddingValues = PaddingValues(CarLinkTokens.dimens.cardPadding),
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier
            .clip(shape)
            .background(CarLinkTokens.colors.glassFill)
            .border(glassBorder(), shape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** A modal panel in its own window; outside taps and Back call [onDismiss]. */
@Composable
fun GlassSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val dimens = CarLinkTokens.dimens
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
            Column(
                Modifier
                    .widthIn(max = dimens.contentMaxWidth)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .border(glassBorder(), RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                    .clickable(interactionSource = null, indication = null) {}
                    .verticalScroll(rememberScrollState())
                    .padding(dimens.cardPadding),
                content = content,
            )
        }
    }
}

/** Title and explanatory line at the top of a sheet. */
@Composable
fun SheetHeader(title: String, body: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall)
        if (body != null) {
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Small upper-case label above a section. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Text(text.uppercase(Locale.getDefault()), modifier, color = color, style = MaterialTheme.typography.labelSmall)
}

/** Rounded tile holding an icon; [tint] colours it, null is the plain neutral tile. */
@Composable
fun IconTile(
    icon: Int,
    contentDescription: String? = null,
    tint: Color? = null,
    size: Dp = CarLinkTokens.dimens.avatarRow,
    modifier: Modifier = Modifier,
) {
    val ink = tint ?: MaterialTheme.colorScheme.onSurface
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(ink.copy(alpha = 0.14f))
            .border(glassBorder(), RoundedCornerShape(size * 0.3f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), contentDescription, Modifier.size(size * 0.55f), tint = ink)
    }
}

/** A round tinted disc with a glyph, for dialog heads. */
@Composable
fun GlyphDisc(icon: Int, tint: Color, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(tint.copy(alpha = 0.16f)).border(1.dp, tint.copy(alpha = 0.4f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), null, Modifier.size(size * 0.5f), tint = tint)
    }
}

/** A status lamp with its label; [pulse] makes the lamp breathe (never under reduce-motion). */
@Composable
fun TellTale(text: String, color: Color, modifier: Modifier = Modifier, pulse: Boolean = false) {
    val car = CarLinkTokens.profile == UiProfile.CAR
    val glow = if (pulse && !com.privinor.app.ui.theme.LocalReduceMotion.current) {
        loopingState(0.35f, 1f, androidx.compose.animation.core.infiniteRepeatable(
            androidx.compose.animation.core.tween(1200), androidx.compose.animation.core.RepeatMode.Reverse), "telltale").value
    } else 1f
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (car) 12.dp else 8.dp)) {
        Box(Modifier.size(if (car) 14.dp else 10.dp).alpha(glow).clip(CircleShape).background(color))
        Eyebrow(text, color = color)
    }
}

/** Round glass button holding only an icon. */
@Composable
fun RoundGlassIconButton(icon: Int, contentDescription: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val dimens = CarLinkTokens.dimens
    Box(
        modifier
            .size(dimens.minTouch)
            .clip(CircleShape)
            .background(CarLinkTokens.colors.glassFill)
            .border(glassBorder(), CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), null, Modifier.size(dimens.iconSecondary), tint = MaterialTheme.colorScheme.onSurface)
    }
}

/** Secondary action: a glass pill with an optional leading icon. */
@Composable
fun GlassButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: Int? = null) {
    PillButton(text, onClick, modifier, icon, CarLinkTokens.colors.glassFill, MaterialTheme.colorScheme.onSurface, true)
}

/** Primary action: a filled pill in the accent colour. */
@Composable
fun IonButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: Int? = null) {
    PillButton(text, onClick, modifier, icon, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary, false)
}

@Composable
private fun PillButton(text: String, onClick: () -> Unit, modifier: Modifier, icon: Int?, fill: Color, ink: Color, rim: Boolean) {
    val dimens = CarLinkTokens.dimens
    val car = CarLinkTokens.profile == UiProfile.CAR
    Row(
        modifier
            .heightIn(min = dimens.minTouch)
            .clip(pillShape)
            .background(fill)
            .then(if (rim) Modifier.border(glassBorder(), pillShape) else Modifier)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = if (car) 32.dp else 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (car) 12.dp else 8.dp, Alignment.CenterHorizontally),
    ) {
        if (icon != null) Icon(painterResource(icon), null, Modifier.size(dimens.iconTertiary), tint = ink)
        Text(text, color = ink, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
    }
}
