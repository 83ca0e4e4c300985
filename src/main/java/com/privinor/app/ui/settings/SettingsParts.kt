/*
 * Composable building blocks for the Settings screens: grouped glass containers, headers, chips,
 * rows, switches and selectable tiles. Each size choice calls isCar() while composing, so the same
 * call lays out larger targets and gaps on the CAR profile. SettingsRow is the shared row layout;
 * the choice, link and toggle rows only fill in its role, value and trailing control.
 * SelectableGlass is the shared pressable surface under the rail tiles, grid tiles and the
 * advanced pill. Toggle rows and the pill own the click and hand only the state to IonSwitch,
 * whose own handler is null, so each toggle has one tap target.
 */
package com.privinor.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.privinor.app.R
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.components.focusRing
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.premium.GlassCard
import com.privinor.app.ui.premium.IconTile
import com.privinor.app.ui.premium.RoundGlassIconButton
import com.privinor.app.ui.premium.glassBorder
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.UiProfile
import com.privinor.core.core.Engine

// Shared row and control primitives for the Settings screens. Sizes grow on the
// CAR profile, read from [CarLinkTokens.profile] during composition.

@Composable
fun isCar(): Boolean = CarLinkTokens.profile == UiProfile.CAR
/**
 * A composable getter, so the value is worked out again on every read and follows a profile change
 * on the next recomposition: 32dp on CAR, 20dp otherwise. GlassGroup titles, GroupDivider and
 * SettingsRow all use it as their horizontal inset, so their text and hairlines line up.
 */
val rowPadding: Dp @Composable get() = if (isCar()) 32.dp else 20.dp

/**
 * A grouped section as a single glass surface. The body supplies [SettingsRow]s
 * and places dividers itself; pass a [frame] color to outline the group.
 */
@Composable
fun GlassGroup(
    modifier: Modifier = Modifier,
    frame: Color? = null,
    title: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card and the optional outline share one shape, so the border follows the card's corners
    // exactly.
    val shape = MaterialTheme.shapes.large
    // A non-null frame adds a 2dp stroke at 70% of its alpha. With null, an empty Modifier is
    // chained and the group has no outline.
    val border = if (frame != null) Modifier.border(2.dp, frame.copy(alpha = 0.7f), shape) else Modifier
    // Zero card padding lets rows and dividers reach the card edges and set their own inset
    // through rowPadding. A card padding here would double that inset.
    GlassCard(
        modifier = modifier.fillMaxWidth().then(border),
        shape = shape,
        padding = PaddingValues(0.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            if (title != null) {
                // The title keeps the row inset at the sides, with 24dp above on CAR (16dp
                // otherwise) and only 4dp below, so it sits close to the first row.
                Box(
                    modifier = Modifier.padding(
                        start = rowPadding,
                        end = rowPadding,
                        top = if (isCar()) 24.dp else 16.dp,
                        bottom = 4.dp,
                    ),
                ) { title() }
            }
            // Content is placed as given, with no separators between children. Callers add
            // GroupDivider between rows themselves.
            content()
        }
    }
}

/** A hairline divider inset to the row padding. */
@Composable
fun GroupDivider() {
    // Padding comes before height and background, so the 1dp line is drawn inside the inset. On a
    // 400dp-wide group with 20dp padding, the line is 360dp long.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = rowPadding)
            .height(1.dp)
            .background(CarLinkTokens.colors.hairline),
    )
}

/** Section header: an [Eyebrow] label with an optional leading icon. */
@Composable
fun GroupHeader(
    text: String,
    color: Color = CarLinkTokens.colors.onSurfaceTertiary,
    icon: Int? = null,
) {
    // Heading semantics let screen readers move from one group header to the next.
    Row(
        modifier = Modifier.semantics { heading() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and has no content description, because the Eyebrow text already
        // names the group.
        if (icon != null) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(if (isCar()) 24.dp else 16.dp),
            )
            // The 10dp gap is only present when there is an icon, so a header without an icon
            // starts flush with the text.
            Spacer(Modifier.width(10.dp))
        }
        Eyebrow(text, color = color)
    }
}

/** Group header naming a connection engine, tinted with the engine color unless [color] is given. */
@Composable
fun EngineHeader(engine: Engine, color: Color? = null) {
    val colors = CarLinkTokens.colors
    // An explicit color wins over the engine tint. Used as an expression, this when must cover
    // every Engine value, so a new engine needs a branch here.
    val tint = color ?: when (engine) {
        Engine.CARPLAY -> colors.engineCarPlay
        Engine.ANDROID_AUTO -> colors.engineAndroidAuto
    }
    // The icon choice is a plain if/else: CARPLAY gets the phone icon, and every other engine gets
    // the android icon.
    GroupHeader(
        text = engineName(engine),
        color = tint,
        icon = if (engine == Engine.CARPLAY) R.drawable.carlink_ic_phone_iphone else R.drawable.carlink_ic_android,
    )
}

/** A glyph tile for a settings row (56dp on CAR, 40dp otherwise), using the shared premium [IconTile]. */
@Composable
fun RowGlyph(
    icon: Int,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) {
    // A tint equal to onSurface, including the default, becomes null, so IconTile falls back to
    // its own tint. Any other color, such as the primary passed by GridTile, is handed on as the
    // accent.
    val accent = if (tint != MaterialTheme.colorScheme.onSurface) tint else null
    IconTile(
        icon,
        tint = accent,
        size = if (isCar()) 56.dp else 40.dp,
    )
}

/** Status chip: tinted capsule with optional leading icon. */
@Composable
fun Tag(text: String, color: Color, icon: Int? = null) {
    // The modifier order matters. The clip keeps the 12% fill inside the capsule, the 30% border
    // traces the same CircleShape, and the padding comes last so it spaces the content inside the
    // capsule, not outside it.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.3f), CircleShape)
            .padding(horizontal = if (isCar()) 14.dp else 10.dp, vertical = if (isCar()) 4.dp else 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(if (isCar()) 22.dp else 14.dp),
            )
            Spacer(Modifier.width(6.dp))
        }
        // The label is held to one line with no overflow set, so longer text is cut at the chip's
        // edge and gets no ellipsis.
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = color,
            maxLines = 1,
        )
    }
}

/** The warning-toned "applies on next connection" chip. */
@Composable
fun NextConnectionTag() {
    // The chip uses the warning color with a schedule icon, and all its text comes from a string
    // resource.
    Tag(
        text = stringResource(R.string.carlink_settings_applies_next),
        color = CarLinkTokens.colors.warning,
        icon = R.drawable.carlink_ic_schedule,
    )
}

/**
 * A profile-aware settings row: optional glyph, title, value, description and
 * tags, plus an optional trailing control. A non-null [onClick] makes the whole
 * row clickable.
 */
@Composable
fun SettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    icon: Int? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    role: Role? = null,
    value: String? = null,
    tags: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Two palettes are used: CarLink dimensions for row heights and gutters, and the Material
    // scheme for text colors.
    val dimensions = CarLinkTokens.dimens
    val colors = MaterialTheme.colorScheme
    // Below 560dp the value folds under the title; otherwise it sits in a
    // trailing column capped at 36% of the row width.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The break is measured on the row's own width, not the screen width. At 480dp the value
        // goes under the title; at 800dp it moves to the trailing column.
        val narrow = maxWidth < 560.dp
        // For example, an 800dp row caps the trailing value at 288dp; longer values wrap to two
        // lines, then end in an ellipsis.
        val valueCap = maxWidth * 0.36f
        // The one-line minimum height applies only when both description and value are null. A
        // value alone already counts as two-line, even when it sits in the trailing column.
        // Clickable comes before padding, so the padded area is part of the touch target. With
        // enabled false the click is turned off and alpha dims the whole row; without onClick,
        // enabled only dims the row.
        val rowModifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (description == null && value == null) dimensions.rowOneLine else dimensions.rowTwoLine)
            .focusRing(RoundedCornerShape(24.dp))
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, role = role, onClick = onClick) else Modifier)
            .padding(horizontal = rowPadding, vertical = if (isCar()) 18.dp else 12.dp)
            // Merge the row's texts into a single accessibility node.
            .semantics(mergeDescendants = true) { }
            .alpha(if (enabled) 1f else 0.5f)
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph uses RowGlyph's default tint, so every row icon takes IconTile's own tint.
            if (icon != null) {
                RowGlyph(icon = icon)
                Spacer(Modifier.width(if (isCar()) 24.dp else 16.dp))
            }
            // Weight 1 makes the text column take whatever width is left after the glyph, the
            // trailing value and the trailing control.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.onSurface,
                )
                // In the narrow layout the value is held to two lines under the title and has no
                // ellipsis set.
                if (value != null && narrow) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = value,
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.primary,
                        maxLines = 2,
                    )
                }
                if (description != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.onSurfaceVariant,
                    )
                }
                // FlowRow wraps the tags onto further lines with 8dp gaps each way, so many tags
                // never widen the row.
                if (tags != null) {
                    Spacer(Modifier.height(10.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) { tags() }
                }
            }
            // The wide-layout value never shows at the same time as the narrow one, because the
            // two checks on narrow exclude each other.
            if (value != null && !narrow) {
                Spacer(Modifier.width(dimensions.gutter))
                Text(
                    text = value,
                    modifier = Modifier.widthIn(max = valueCap),
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.primary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The trailing control sits after the value, with 16dp before it on CAR and 12dp
            // otherwise.
            if (trailing != null) {
                Spacer(Modifier.width(if (isCar()) 16.dp else 12.dp))
                trailing()
            }
        }
    }
}

/** Choice row: title with its current value, clickable as a button. */
@Composable
fun ChoiceRow(
    title: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    icon: Int? = null,
    enabled: Boolean = true,
    badge: (@Composable () -> Unit)? = null,
) {
    // The value is required here, so a choice row always gets the two-line minimum height. The
    // badge is passed in as tags, and the chevron is decorative.
    SettingsRow(
        title = title,
        description = detail,
        icon = icon,
        value = value,
        tags = badge,
        enabled = enabled,
        onClick = onClick,
        role = Role.Button,
        modifier = modifier,
        trailing = {
            Icon(
                painter = painterResource(R.drawable.carlink_ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(CarLinkTokens.dimens.iconTertiary),
            )
        },
    )
}

/**
 * Navigation row with a trailing chevron, or an open-in-new glyph when
 * [external] marks a link that leaves the app.
 */
@Composable
fun LinkRow(
    title: String,
    onClick: () -> Unit,
    detail: String? = null,
    icon: Int? = null,
    external: Boolean = false,
    value: String? = null,
) {
    // No enabled or modifier parameter is passed on, so a link row is always enabled and takes
    // SettingsRow's defaults. Its trailing glyph is 4dp larger than ChoiceRow's chevron.
    SettingsRow(
        title = title,
        description = detail,
        icon = icon,
        value = value,
        onClick = onClick,
        role = Role.Button,
        trailing = {
            Icon(
                painter = painterResource(
                    if (external) R.drawable.carlink_ic_open_in_new else R.drawable.carlink_ic_chevron_right,
                ),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(CarLinkTokens.dimens.iconTertiary + 4.dp),
            )
        },
    )
}

/**
 * Toggle row: tapping anywhere flips [checked]; the row carries the on/off
 * state description.
 */
@Composable
fun SwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    icon: Int? = null,
    enabled: Boolean = true,
    badge: (@Composable () -> Unit)? = null,
) {
    // The labels are read here because stringResource is composable and cannot be called inside
    // the semantics lambda below.
    val stateOn = stringResource(R.string.carlink_state_on)
    val stateOff = stringResource(R.string.carlink_state_off)
    // The click only reports the flipped value. The switch moves only when the caller stores it
    // and passes the new checked back in.
    SettingsRow(
        title = title,
        description = detail,
        icon = icon,
        tags = badge,
        enabled = enabled,
        onClick = { onCheckedChange(!checked) },
        role = Role.Switch,
        modifier = modifier.semantics(mergeDescendants = false) {
            // This description sits on the modifier passed to SettingsRow, which wraps the row's
            // outer box. It therefore sits outside the merged row node, and together with
            // Role.Switch it announces on or off.
            stateDescription = if (checked) stateOn else stateOff
        },
        trailing = {
            IonSwitch(
                checked = checked,
                enabled = enabled,
            )
        },
    )
}

/** Themed switch without its own click handling; the enclosing row toggles it. Scaled up on CAR. */
@Composable
fun IonSwitch(
    checked: Boolean,
    enabled: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    // With a null handler, Material3 does not make the Switch toggleable. Used outside a clickable
    // parent, this switch cannot be flipped by touch.
    Switch(
        checked = checked,
        onCheckedChange = null, // the row owns the tap target
        enabled = enabled,
        modifier = if (isCar()) {
            // Scale enlarges only the drawing, not the measured size. The 8dp side padding
            // reserves room so the 1.25x switch does not draw over its neighbors.
            Modifier.padding(horizontal = 8.dp).scale(1.25f)
        } else {
            Modifier
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = colors.onPrimary,
            checkedTrackColor = colors.primary,
            checkedBorderColor = colors.primary,
            uncheckedThumbColor = colors.onSurfaceVariant,
            uncheckedTrackColor = colors.onSurface.copy(alpha = 0.08f),
            uncheckedBorderColor = colors.onSurfaceVariant.copy(alpha = 0.6f),
        ),
    )
}

/**
 * A selectable glass surface: a translucent-primary fill and primary outline
 * when selected, or a leading accent edge when [accentEdge] is set. Focusable
 * via [focusRing].
 */
@Composable
fun SelectableGlass(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(28.dp),
    role: Role = Role.Button,
    accentEdge: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = CarLinkTokens.colors
    val materialColors = MaterialTheme.colorScheme
    // The remembered source is shared with clickable below, so the press state it collects is the
    // same press that drives the ripple.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val selectedState = stringResource(R.string.carlink_state_selected)
    // With an accent edge the edge marks selection, so the fill stays the
    // pressed glass tone.
    val fill = when {
        // The fill is picked in order. Selected with an edge keeps the pressed glass tone even at
        // rest. Selected without an edge uses primary at 18% while pressed and 10% at rest.
        // Unselected uses the pressed or the plain glass fill.
        selected && accentEdge -> colors.glassFillPressed
        selected -> materialColors.primary.copy(alpha = if (pressed) 0.18f else 0.10f)
        pressed -> colors.glassFillPressed
        else -> colors.glassFill
    }
    // Selected surfaces without an accent edge get a primary outline.
    val border = when {
        // The outline is 1.5dp of primary at 70% alpha. Every other case uses the shared
        // glassBorder.
        selected && !accentEdge ->
            BorderStroke(1.5.dp, materialColors.primary.copy(alpha = 0.7f))
        else -> glassBorder()
    }
    // The focus ring comes before the clip, so the clip does not cut it. Fill, border and ripple
    // all come after the clip and stay inside the shape. The "selected" description is skipped for
    // Role.Switch, because switch callers such as AdvancedPill set their own on/off description.
    Box(
        modifier = modifier
            .focusRing(shape)
            .clip(shape)
            .background(fill)
            .border(border, shape)
            .clickable(
                interactionSource = interaction,
                indication = ripple(),
                role = role,
                onClick = onClick,
            )
            .then(
                if (selected && role != Role.Switch)
                    Modifier.semantics { stateDescription = selectedState }
                else Modifier,
            ),
    ) {
        // The content is drawn first, so the rail added after it paints on top.
        content()
        if (selected && accentEdge) {
            // The rail is 5 by 32dp on CAR and 4 by 22dp otherwise. It is centered vertically and
            // inset from the start edge by its own width.
            val railWidth = if (isCar()) 5.dp else 4.dp
            val railHeight = if (isCar()) 32.dp else 22.dp
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = railWidth)
                    .size(railWidth, railHeight)
                    .clip(CircleShape)
                    .background(materialColors.primary),
            )
        }
    }
}

/**
 * A selection tile for the settings rail: icon, single-line title and an
 * optional trailing icon, with a leading accent edge when selected.
 */
@Composable
fun RailTile(
    title: String,
    icon: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailingIcon: Int? = null,
) {
    val colors = MaterialTheme.colorScheme
    val dimensions = CarLinkTokens.dimens
    // With accentEdge set, a selected tile shows the rail and the pressed-tone fill, not a primary
    // outline. Role.Tab keeps the "selected" state description.
    SelectableGlass(
        selected = selected,
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (isCar()) 84.dp else 56.dp),
        shape = RoundedCornerShape(if (isCar()) 28.dp else 20.dp),
        role = Role.Tab,
        accentEdge = true,
    ) {
        // The inner Row repeats the minimum height, so the icon and title are centered within it,
        // not pinned to the top.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (isCar()) 84.dp else 56.dp)
                .padding(horizontal = if (isCar()) 24.dp else 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon turns primary when selected. This, together with the rail, is the only
            // visible mark of selection.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                tint = if (selected) colors.primary else colors.onSurfaceVariant,
                modifier = Modifier.size(dimensions.iconSecondary),
            )
            Spacer(Modifier.width(if (isCar()) 20.dp else 14.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // A trailing icon is optional; when it is null, the title's weight takes the whole
            // remaining width.
            if (trailingIcon != null) {
                Icon(
                    painter = painterResource(trailingIcon),
                    contentDescription = null,
                    tint = colors.onSurfaceVariant,
                    modifier = Modifier.size(dimensions.iconTertiary),
                )
            }
        }
    }
}

/** A glance tile: icon, title and a two-line summary, clickable as a whole. */
@Composable
fun GridTile(
    title: String,
    summary: String,
    icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // A grid tile is never selected, so only the pressed or plain glass fill and glassBorder ever
    // apply.
    SelectableGlass(
        selected = false,
        onClick = onClick,
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        role = Role.Button,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(if (isCar()) 28.dp else 18.dp)) {
            // Passing primary, which differs from onSurface, makes RowGlyph hand it to IconTile as
            // the accent.
            RowGlyph(icon = icon, tint = colors.primary)
            Spacer(Modifier.height(if (isCar()) 20.dp else 14.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            // Two fixed lines, so one-line and two-line summaries give the same
            // tile height.
            Text(
                text = summary,
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A round glass icon button (delegates to [RoundGlassIconButton]). */
@Composable
fun RoundGlassButton(icon: Int, contentDescription: String, onClick: () -> Unit) {
    // All three arguments are passed through unchanged.
    RoundGlassIconButton(icon, contentDescription, onClick)
}

/**
 * "Show advanced" opt-in pill: a selectable glass capsule with a switch that
 * announces its on/off state.
 */
@Composable
fun AdvancedPill(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // As in SwitchRow, the on/off labels are read outside the semantics lambda, because that
    // lambda cannot call composables.
    val stateOn = stringResource(R.string.carlink_state_on)
    val stateOff = stringResource(R.string.carlink_state_off)
    val dimensions = CarLinkTokens.dimens
    // Selected follows checked, so the on state gets the primary fill and outline. Role.Switch
    // makes SelectableGlass skip its "selected" description, so only on or off is announced.
    SelectableGlass(
        selected = checked,
        onClick = { onCheckedChange(!checked) },
        modifier = Modifier
            .heightIn(min = dimensions.minTouch)
            .semantics(mergeDescendants = false) {
                stateDescription = if (checked) stateOn else stateOff
            },
        shape = CircleShape,
        role = Role.Switch,
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = dimensions.minTouch)
                .padding(start = if (isCar()) 28.dp else 18.dp, end = if (isCar()) 12.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.carlink_ic_tune),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.size(dimensions.iconTertiary + 4.dp),
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = stringResource(R.string.carlink_settings_show_advanced),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
            )
            Spacer(Modifier.width(12.dp))
            // The switch only mirrors checked; the pill's own click does the toggling.
            IonSwitch(checked = checked)
        }
    }
}

/** The small "+" mark on rows CarLink adds on top of the engines' own settings. */
@Composable
fun PlusBadge() {
    // The badge is 9dp with no content description and the Icon's default tint.
    Icon(Icons.Rounded.Add, null, modifier = Modifier.size(9.dp))
}
