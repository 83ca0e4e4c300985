package com.evvelin.xcertplay.hud

// Latest cluster vehicle signals with the times they were received; fresh() drops
// readings that have gone stale.
data class ClusterVehicleReading(
    val gear: String? = null,
    val batteryPercent: Double? = null,
    val rangeKm: Int? = null,
    val gearAt: Long = 0L,
    val batteryAt: Long = 0L,
) {
    // Gear stays valid for 3 s, battery and range for 15 s.
    fun fresh(now: Long): ClusterVehicleReading = copy(
        gear = gear?.takeIf { now - gearAt in 0L..3_000L },
        batteryPercent = batteryPercent?.takeIf { now - batteryAt in 0L..15_000L },
        rangeKm = rangeKm?.takeIf { now - batteryAt in 0L..15_000L },
    )
}
