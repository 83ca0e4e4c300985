package com.privinor.core.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * The vehicle the driver chose. The chosen [CarBrand] decides the head-unit
 * profile that [profile] returns; [detect] is only the fallback while no brand
 * has been chosen.
 */
class CarBrandStore(
    private val prefs: SharedPreferences,
    private val detect: () -> VehicleProfile,
) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
        { VehicleProfile.detect(context.applicationContext) },
    )

    /** The brand the driver chose, or null before they have made one. */
    fun chosen(): CarBrand? {
        // An unreadable or unknown brand name counts as no choice and falls through to the stored
        // profile, instead of throwing.
        val named = prefs.getString(KEY_BRAND, null)?.let { runCatching { CarBrand.valueOf(it) }.getOrNull() }
        if (named != null) return named

        // Older installs stored the profile itself; it is migrated to a brand on first read.
        val legacy = prefs.getString(KEY_LEGACY_PROFILE, null)
            ?.let { runCatching { VehicleProfile.valueOf(it) }.getOrNull() }
            ?: return null
        val brand = CarBrand.fromProfile(legacy)
        // Writing the brand and removing the profile key in one edit means this migration happens
        // once; later reads return from the first branch.
        prefs.edit().putString(KEY_BRAND, brand.name).remove(KEY_LEGACY_PROFILE).apply()
        return brand
    }

    /** The chosen brand's profile, or the detected one when no brand has been chosen. */
    fun profile(): VehicleProfile = chosen()?.profile ?: detect()

    /**
     * Stores [brand] and tells the caller whether it changes the profile
     * [profile] returned before.
     */
    fun set(brand: CarBrand): Boolean {
        // Read before the write, so the comparison is with the old profile, which may be the
        // detected one when no brand was chosen.
        val previous = profile()
        prefs.edit().putString(KEY_BRAND, brand.name).remove(KEY_LEGACY_PROFILE).apply()
        return brand.profile != previous
    }

    companion object {
        const val PREFS = "carlink_vehicle"
        const val KEY_BRAND = "car_brand"

        /** Written by installs that stored the profile instead of a brand. */
        const val KEY_LEGACY_PROFILE = "vehicle_profile"
    }
}
