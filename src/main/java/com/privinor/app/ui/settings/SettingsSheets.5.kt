package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privinor.app.ui.theme.CarLinkTokens
import kotlin.math.max

@Composable
fun <T> ChoiceSheet(
    title: String,
    body: String?,
    nextConnection: Boolean,
    options: List<Preset<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    SettingsSheet(onDismiss) {
        SheetTitle(title, body, nextConnection)
        PresetGrid(options = options, selected = selected, onSelect = onSelect)
    }
}

/** Grid of preset tiles. The column count derives from the available width and the option
 * count; tiles in a row share an equal width, and the row stretches each tile to the height of
 * its tallest one. Missing tiles in the last row are filled with spacers. */
@Composable
fun <T> PresetGrid(
    options: List<Preset<T>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    val gap = CarLinkTokens.dimens.targetGap
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val minTile = if (isCar()) 250.dp else 150.dp
        // Largest n with n tiles plus n-1 gaps within the width. With 640dp, a 16dp gap and 150dp
        // tiles: 656 / 166 = 3.95, so 3. At least one column even when narrower than a tile.
        val fit = max(1, ((maxWidth + gap) / (minTile + gap)).toInt())
        // options must not be empty: zero columns would make chunked throw.
        var columns = minOf(fit, options.size, 4)
        // Prefer an even split over a lopsided 3+1 for four options.
        if (options.size == 4 && columns == 3) columns = 2
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            options.chunked(columns).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { preset ->
                        PresetTile(
                            preset = preset,
                            selected = preset.value == selected,
                            onClick = { if (preset.enabled) onSelect(preset.value) },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                    // Spacers keep last-row tiles as wide as full-row ones. Five options in three
                    // columns leave one spacer.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
