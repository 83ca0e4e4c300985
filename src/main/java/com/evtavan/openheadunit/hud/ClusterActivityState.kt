package com.evtavan.openheadunit.hud

/** What the cluster shows: its theme (null when unknown) and whether the map card is visible. */
object ClusterActivityState {
    data class Snapshot(val theme: ClusterMapConfig.Theme?, val mapVisible: Boolean)
}
