package com.privinor.core.settings

import android.content.Context

/**
 * The vehicle brand with its display name, its [profile], and whether it is a luxury brand
 * or a motorcycle maker.
 */
enum class CarBrand(
    val displayName: String,
    val profile: VehicleProfile = VehicleProfile.GENERIC,
    val luxury: Boolean = false,
    val motorcycle: Boolean = false,
) {
    // Mass market
    MARUTI_SUZUKI("Maruti Suzuki"),
    MAHINDRA("Mahindra"),
    TATA("Tata Motors"),
    HYUNDAI("Hyundai"),
    TOYOTA("Toyota"),
    KIA("Kia"),
    SKODA("Skoda"),
    MG("MG"),
    HONDA("Honda"),
    RENAULT("Renault"),
    VOLKSWAGEN("Volkswagen"),
    NISSAN("Nissan"),
    CITROEN("Citroën"),
    JEEP("Jeep"),
    FORD("Ford"),

    // DiLink
    BYD(displayName = "BYD", profile = VehicleProfile.BYD_DILINK),

    // Luxury
    MERCEDES_BENZ(displayName = "Mercedes-Benz", luxury = true),
    BMW(displayName = "BMW", luxury = true),
    AUDI(displayName = "Audi", luxury = true),
    VOLVO(displayName = "Volvo", luxury = true),
    LEXUS(displayName = "Lexus", luxury = true),

    // Two-wheelers
    HERO(displayName = "Hero MotoCorp", motorcycle = true),
    /**
     * This is kept separate from HONDA, because it carries the motorcycle flag and HONDA does not.
     */
    HONDA_MOTORCYCLE(displayName = "Honda Motorcycle", motorcycle = true),
    TVS(displayName = "TVS Motor", motorcycle = true),
    BAJAJ(displayName = "Bajaj", motorcycle = true),
    SUZUKI_MOTORCYCLE(displayName = "Suzuki Motorcycle", motorcycle = true),
    ROYAL_ENFIELD(displayName = "Royal Enfield", motorcycle = true),
    YAMAHA(displayName = "Yamaha", motorcycle = true),
    OLA_ELECTRIC(displayName = "Ola Electric", motorcycle = true),
    ATHER(displayName = "Ather", motorcycle = true),
    KTM(displayName = "KTM", motorcycle = true),
    /**
     * OTHER uses the GENERIC profile with both flags false. fromProfile falls back to it.
     */
    OTHER(displayName = "Other"),
    ;

    /**
     * Only BYD_DILINK maps to a brand. For any other profile, detected gives null (not
     * auto-detectable), while fromProfile gives OTHER. Keep the two checks in step when adding a
     * profile-owned brand.
     */
    companion object {
        /** Detected brand from the device context (`null` if not auto-detectable). */
        fun detect(context: Context): CarBrand? = detected(VehicleProfile.detect(context))

        /** The brand that owns [profile], or null. */
        fun detected(profile: VehicleProfile): CarBrand? =
            if (profile == VehicleProfile.BYD_DILINK) BYD else null

        /** Default [CarBrand] for a resolved profile. */
        fun fromProfile(profile: VehicleProfile): CarBrand =
            if (profile == VehicleProfile.BYD_DILINK) BYD else OTHER
    }
}
