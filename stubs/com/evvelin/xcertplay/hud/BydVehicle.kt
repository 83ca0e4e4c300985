// Stand-ins for BYD car services this machine does not have: the cluster speed and vehicle
// readers (BYD auto device managers) and the HUD/cluster navigation outputs (SOME/IP gateway).
// They report nothing, as on a car without these services.
package com.evvelin.xcertplay.hud

import android.content.Context

object BydClusterSpeedReader {
    fun observe(context: Context, changed: (Int?) -> Unit): () -> Unit = {}
}

object BydClusterVehicleReader {
    fun observe(context: Context, changed: (ClusterVehicleReading) -> Unit): () -> Unit = {}
}

object BydNavigationOutputs {
    /** The CarPlay call the outputs show, null when none. */
    fun carPlayCall(): Any? = null

    fun onAppOpened(context: Context) = Unit
}
