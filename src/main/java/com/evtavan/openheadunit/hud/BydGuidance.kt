package com.evtavan.openheadunit.hud

/** One turn-by-turn frame for the dashboard turn card; [updatedNs] is System.nanoTime(). */
data class BydGuidance(
    val distanceMeters: Int,
    val roundaboutExit: Int,
    val road: String,
    val remainingSeconds: Int,
    val remainingMeters: Int,
    val clusterIcon: Int,
    val updatedNs: Long = System.nanoTime(),
)
