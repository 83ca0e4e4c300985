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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privinor.core.settings.CarBrand

// Lays brand tiles out in rows sized to the available width.
@Composable
internal fun BrandGrid(
    gap: Dp,
    brands: List<CarBrand>,
    current: CarBrand?,
    onSelect: (CarBrand) -> Unit,
) {
    BoxWithConstraints {
        // Adaptive: as many tiles as fit a 150dp (touch) / 250dp (car) column, between 2 and 5.
        val minTile = if (isCar()) 250.dp else 150.dp
        // Largest n where n tiles plus n-1 gaps fit: n <= (width + gap) / (tile + gap). For
        // example, 700dp wide with a 16dp gap on touch gives 716 / 166 = 4.3, so 4 columns.
        val columns = (((maxWidth + gap) / (minTile + gap)).toInt()).coerceIn(2, 5)
        // 4 columns at 700dp: (700 - 48) / 4 = 163dp each. At 300dp the raw count is 1, raised to
        // 2, giving 142dp, which is narrow.
        val tileWidth = (maxWidth - gap * (columns - 1)) / columns
        // Tiles that end up narrower than the minimum use the narrow layout.
        val narrow = tileWidth < minTile
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            brands.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    // With the row at IntrinsicSize.Min, fillMaxHeight makes every tile match the
                    // tallest in its row.
                    row.forEach { brand ->
                        BrandTile(brand, brand == current, narrow, { onSelect(brand) }, Modifier.weight(1f).fillMaxHeight())
                    }
                    // Pads a short last row so its tiles keep the same width as full rows.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
@Composable
private fun BrandTile(
    brand: CarBrand,
    selected: Boolean,
    narrow: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val car = isCar()
    SelectableGlass(selected, onClick, modifier.heightIn(min = if (car) 76.dp else 56.dp), RoundedCornerShape(if (car) 24.dp else 18.dp), role = Role.RadioButton) {
        BrandTileContent(car = car, selected = selected, scheme = scheme, brand = brand, narrow = narrow)
    }
}
