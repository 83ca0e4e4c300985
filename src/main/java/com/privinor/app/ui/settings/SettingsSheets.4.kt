package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.premium.GlassSheet
import com.privinor.app.ui.premium.SheetHeader
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.VehicleProfile
import kotlin.collections.emptyList
import kotlin.collections.listOf

@Composable
fun SettingsSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    GlassSheet(onDismiss = onDismiss, content = content)

/**
 * Title block for settings sheets.
 *
 * Pass [nextConnection] = true to show the next-connection tag below the header.
 */
@Composable
fun SheetTitle(
    title: String,
    body: String?,
    nextConnection: Boolean,
) {
    SheetHeader(title = title, body = body)

    // The 14dp gap separates the tag from the header; without the tag the header sits directly
    // above the bottom spacer.
    if (nextConnection) {
        Spacer(Modifier.height(14.dp))
        NextConnectionTag()
    }

    // Bottom spacer: 1.25 × gutter
    val spacing = CarLinkTokens.dimens
    Spacer(Modifier.height(spacing.gutter * 1.25f))
}

/** Content of a brand tile: brand label, optional BYD extras line and a check mark when selected. */
@Composable
private fun BrandTileContent(
    selected: Boolean,
    car: Boolean,
    carBrand: CarBrand,
    scheme: ColorScheme,
    narrow: Boolean,
) {
    val tight = 8.dp
    // Car tiles get wider padding than other tiles: 18dp by 12dp against 14dp by 8dp.
    val padding = if (car) 18.dp else 14.dp
    val vpadding = if (car) 12.dp else tight

    Row(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(horizontal = padding, vertical = vpadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 gives the label column all width left after the check mark, so long names wrap
        // instead of pushing the icon off the tile.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                // Zero-width space lets hyphenated names wrap after the hyphen.
                text = carBrandLabel(carBrand).replace("-", "-\u200b"),
                color = if (selected) scheme.primary else scheme.onSurface,
                style = if (narrow) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
            )
            // Only BYD_DILINK brands get the extras line, so these tiles hold two lines of text.
            if (carBrand.profile == VehicleProfile.BYD_DILINK) {
                Text(
                    text = stringResource(R.string.carlink_settings_car_byd_extras),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The 8dp gap is added only with the icon, so unselected labels use the full row width.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            // The selected state also shows in the label colour, so the icon has no content
            // description.
            Icon(
                painter = painterResource(R.drawable.carlink_ic_check_circle_filled),
                contentDescription = null,
                tint = scheme.primary,
                modifier = Modifier.size(CarLinkTokens.dimens.iconTertiary + 6.dp),
            )
        }
    }
}

/**
 * The "Custom" preset, listed only when [show] is true.
 */
@Composable
private fun <T> customPreset(show: Boolean, value: T): List<Preset<T>> =
    if (show) {
        // Returned as a list so callers can append it to a preset list with no branch; an empty
        // list leaves the preset out.
        listOf(
            Preset(
                value,
                stringResource(R.string.carlink_settings_custom),
                stringResource(R.string.carlink_settings_custom_detail),
                R.drawable.carlink_ic_tune,
                false,
            ),
        )
    } else {
        emptyList()
    }
