package com.evtavan.openheadunit.aap

/** Navigation state: maneuver, lane count and distance in meters. */
data class J8Input(
    val maneuver: String? = null,
    val lanes: Int = 0,
    val meters: Int? = null,
)
