package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.theme.CarLinkTokens

// A radio-style selectable tile: an optional preview or icon, the title with a check
// mark when selected, and an optional caption. Disabled presets are drawn dimmed.
@Composable
private fun <T> PresetTile(
    preset: Preset<T>,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val cardPad = if (isCar()) 24.dp else 16.dp
    SelectableGlass(
        selected = selected,
        onClick = onClick,
        modifier = modifier.alpha(if (preset.enabled) 1f else 0.6f),
        role = Role.RadioButton,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(cardPad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Copied into locals so the null checks below can smart-cast them for the calls.
            val preview = preset.preview
            val icon = preset.icon
            // A preview takes precedence over an icon.
            if (preview != null) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) { preview() }
            } else if (icon != null) {
                // The icon takes the primary tint only while selected, matching the check mark.
                RowGlyph(
                    icon = icon,
                    tint = if (selected) cs.primary else cs.onSurface,
                )
            }
            // The gap is added only when a preview or icon was drawn, so text-only tiles start
            // with the title at the top padding.
            if (preview != null || icon != null) {
                Spacer(Modifier.height(if (isCar()) 18.dp else 12.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the title all width left after the check mark, so a long title
                // wraps instead of pushing the mark off the tile.
                Text(
                    preset.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = cs.onSurface,
                    modifier = Modifier.weight(1f),
                )
                if (selected) {
                    // Decorative only; the selected state is passed to SelectableGlass with the
                    // radio role.
                    Icon(
                        painterResource(R.drawable.carlink_ic_check_circle_filled),
                        contentDescription = null,
                        modifier = Modifier.size(CarLinkTokens.dimens.iconTertiary + 6.dp),
                        tint = cs.primary,
                    )
                }
            }
            // The caption and its 4dp gap appear only when a caption is set.
            preset.caption?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                )
            }
        }
    }
}
