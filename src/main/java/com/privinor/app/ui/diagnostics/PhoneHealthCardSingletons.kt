/*
 * Keeps the phones card's group header as one lambda held in an object, so every caller shares
 * that instance.
 */
package com.privinor.app.ui.diagnostics

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.privinor.app.R
import com.privinor.app.ui.settings.GroupHeader

/** Stable composable slots for [PhonesHealthCard]. */
internal object PhoneHealthCardSingletons {
    /**
     * Pairs the phones title with the smartphone icon.
     */
    val phonesHeader: @Composable () -> Unit = {
        GroupHeader(
            text = stringResource(R.string.carlink_diag_phones),
            icon = R.drawable.carlink_ic_smartphone,
        )
    }
}
