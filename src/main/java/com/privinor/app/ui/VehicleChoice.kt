package com.privinor.app.ui

import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.VehicleProfile

/**
 * The selected vehicle and its runtime profile. The chosen brand wins over the detected one;
 * without either the profile is [VehicleProfile.GENERIC].
 */
data class VehicleChoice(
    val brand: CarBrand?,
    val detected: CarBrand?,
) {
    /**
     * The chosen brand is checked first, so the detected brand matters only while none is chosen.
     */
    val profile: VehicleProfile
        get() = (brand ?: detected)?.profile ?: VehicleProfile.GENERIC
}
