/*
 * Keeps a map from each callback key to a numbered station and turns available, flag and lost
 * calls into log lines. Numbers come from a counter that only grows, so a key that returns after
 * lost gets a new number. Each call builds its line inside synchronized(this) and calls log only
 * after leaving the block.
 */
package com.evvelin.xcertplay.network

import android.os.SystemClock

/**
 * Numbers the Wi-Fi stations as they appear and logs connect, disconnect and
 * flag changes. Lines are built under the lock and logged outside it.
 */
class WifiStationLog(
    private val log: (String) -> Unit,
    private val nowMillis: () -> Long = SystemClock::elapsedRealtime,
) {
    private class Station(val number: Int, val sinceMillis: Long) {
        var validated: Boolean? = null
        var metered: Boolean? = null
        var internet: Boolean? = null
        var iphoneHotspotRange: Boolean? = null
        var lastFlags: String? = null
    }

    private val stations = HashMap<Any, Station>()
    private var appeared = 0

    fun available(key: Any) {
        val line = synchronized(this) {
            // A repeated available for a key already held returns with no line and keeps the first
            // number and start time.
            if (stations.containsKey(key)) return
            val station = Station(++appeared, nowMillis())
            stations[key] = station
            WifiStationLines.connected(station.number, stations.size)
        }
        log(line)
    }

    fun flags(key: Any, validated: Boolean, metered: Boolean, internet: Boolean) {
        update(key) {
            it.validated = validated
            it.metered = metered
            it.internet = internet
        }
    }

    fun iphoneHotspotRange(key: Any, inRange: Boolean) {
        update(key) { it.iphoneHotspotRange = inRange }
    }

    private fun update(key: Any, change: (Station) -> Unit) {
        val flags = synchronized(this) {
            // Flag updates for a key never made available, or already lost, are dropped without a
            // line.
            val station = stations[key] ?: return
            change(station)
            val line = WifiStationLines.flags(
                station.number,
                station.validated,
                station.metered,
                station.internet,
                station.iphoneHotspotRange,
            )
            // only a changed flag set is logged
            if (line == station.lastFlags) return
            station.lastFlags = line
            line
        }
        log(flags)
    }

    fun lost(key: Any) {
        val line = synchronized(this) {
            val station = stations.remove(key) ?: return
            WifiStationLines.disconnected(
                station.number,
                (nowMillis() - station.sinceMillis) / 1000,
                stations.size,
            )
        }
        log(line)
    }
}
