package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.VehicleProfile

/**
 * Explains how the effective brand is handled; the optional choice row goes first, and the
 * detected-car tag always goes last.
 */
@Composable
fun CarBrandNote(
        selected: CarBrand?,
        detected: CarBrand?,
        showChoice: Boolean = false,
) {
    val dimens = CarLinkTokens.dimens
    val colors = MaterialTheme.colorScheme
    val brand = brandInEffect(selected, detected)
    // Drives both the info icon style and which explanation text is shown, so the two always
    // agree.
    val autoDetectsMirror = brand.profile == VehicleProfile.BYD_DILINK

    if (showChoice) {
        // Checkmark in front of the chosen brand's label.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = painterResource(R.drawable.carlink_ic_check_circle_filled),
                contentDescription = null,
                modifier = Modifier.size(dimens.iconTertiary + 6.dp),
                tint = colors.primary,
            )
            Spacer(Modifier.width(if (isCar()) 14.dp else 10.dp))
            Text(
                text = carBrandLabel(selected ?: detected),
                style = MaterialTheme.typography.titleMedium,
                color = colors.onSurface,
            )
        }
        Spacer(Modifier.height(dimens.targetGap * 1.5f))
    }

    Row(verticalAlignment = Alignment.Top) {
        Icon(
            painter = painterResource(
                if (autoDetectsMirror) R.drawable.carlink_ic_info_filled
                else R.drawable.carlink_ic_info,
            ),
            contentDescription = null,
            modifier =
                    Modifier.padding(top = 2.dp).size(dimens.iconTertiary + 4.dp),
            tint = if (autoDetectsMirror) colors.primary else colors.onSurfaceVariant,
        )
        Spacer(Modifier.width(if (isCar()) 14.dp else 10.dp))
        Text(
            text =
                    stringResource(
                            if (autoDetectsMirror) R.string.carlink_settings_car_explain_byd
                            else R.string.carlink_settings_car_explain_other,
                    ),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
        )
    }
    // Also fires when nothing was detected (detected is null), so choosing BYD without detection
    // always shows the warning.
    if (selected == CarBrand.BYD && detected != CarBrand.BYD) {
        Spacer(Modifier.height(dimens.targetGap))
        Text(
            text = stringResource(R.string.carlink_settings_car_byd_not_dilink),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.error,
        )
    }
    // The detected car is shown last, as a tag.
    Spacer(Modifier.height(dimens.targetGap * 1.5f))
    Tag(detectedCarLabel(detected), colors.onSurfaceVariant, R.drawable.carlink_ic_search)
}

/**
 * Shows one chip per brand; chips wrap onto new lines with the same gap both ways.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun BrandGrid(
        brands: List<CarBrand>,
        current: CarBrand,
        onSelect: (CarBrand) -> Unit,
) {
    val gap = CarLinkTokens.dimens.targetGap

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            brands.forEach { brand ->
                FilterChip(
                    selected = brand == current,
                    onClick = { onSelect(brand) },
                    label = { Text(carBrandLabel(brand)) },
                )
            }
        }
    }
}
