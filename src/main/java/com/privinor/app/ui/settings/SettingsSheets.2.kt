package com.privinor.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.core.settings.CarBrand

// ── Car brand ───────────────────────────────────────────────────────────────

/**
 * The visual emblem picker: popular brands first, then luxury, motorcycles, and the
 * neutral "other". The currently effective brand (explicit choice, else the detected
 * one, else "other") is handed to each grid as the current one.
 *
 * Choosing a brand calls [onSelect]. When [note] is set, the brand note follows the
 * grids.
 */
@Composable
fun CarBrandPicker(
    selected: CarBrand?,
    detected: CarBrand?,
    onSelect: (CarBrand) -> Unit,
    note: Boolean = true,
) {
    val dimens = CarLinkTokens.dimens
    val current = brandInEffect(selected, detected)
    // OTHER is left out of the named grids so it appears only once, in its own grid at the foot.
    val named = CarBrand.entries.filter { it != CarBrand.OTHER }
    // Popular takes only brands flagged neither luxury nor motorcycle; the two later filters are
    // independent, so a brand flagged both appears in both of those grids.
    val popular = named.filter { !it.luxury && !it.motorcycle }
    val luxury = named.filter { it.luxury }
    val motorcycles = named.filter { it.motorcycle }

    // All grids share one selectable group, so accessibility services treat them as a single
    // choice.
    Column(modifier = Modifier.selectableGroup()) {
        Eyebrow(stringResource(R.string.carlink_settings_car_popular))
        Spacer(Modifier.height(dimens.targetGap))
        BrandGrid(popular, current, onSelect)
        Spacer(Modifier.height(dimens.gutter))

        Eyebrow(stringResource(R.string.carlink_settings_car_luxury))
        Spacer(Modifier.height(dimens.targetGap))
        BrandGrid(luxury, current, onSelect)
        Spacer(Modifier.height(dimens.gutter))

        Eyebrow(stringResource(R.string.carlink_settings_car_motorcycles))
        Spacer(Modifier.height(dimens.targetGap))
        BrandGrid(motorcycles, current, onSelect)
        Spacer(Modifier.height(dimens.targetGap * 2))

        // The neutral option sits at the foot.
        BrandGrid(listOf(CarBrand.OTHER), current, onSelect)
    }

    if (note) {
        Spacer(Modifier.height(dimens.gutter))
        // The note sits outside the group and receives the raw selected and detected values, not
        // the effective brand.
        CarBrandNote(selected, detected)
    }
}

/** The explicit choice, else the detected brand, else "other". */
private fun brandInEffect(selected: CarBrand?, detected: CarBrand?): CarBrand =
    selected ?: detected ?: CarBrand.OTHER
