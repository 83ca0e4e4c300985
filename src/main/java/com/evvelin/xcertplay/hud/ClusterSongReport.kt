/*
 * Joins the raw toggles, counters and three derived texts into one key=value string, keeping no
 * state between calls.
 */
package com.evvelin.xcertplay.hud

// One-line dashboard-song status for the live monitor, built only from toggles and counters.
object ClusterSongReport {
    fun line(
        clusterSong: Boolean,
        clusterSongGate: Boolean,
        clusterSongOnChange: Boolean,
        gate: String,
        adbAccess: String?,
        lastWrite: String,
        lastWriteAgeSeconds: Long?,
        accepted: Int,
        rejected: Int,
        unanswered: Int
    ): String {
        // When clusterSongGate is false, the passed gate is hidden: gate "open" prints gate=off.
        val effectiveGate = if (clusterSongGate) gate else "off"
        val adb = adbAccess ?: "not tried"
        // A null age adds nothing after lastWrite, while 42 appends " 42s ago".
        val age = lastWriteAgeSeconds?.let { " ${it}s ago" } ?: ""
        return "Dashboard song: clusterSong=$clusterSong clusterSongGate=$clusterSongGate " +
            "clusterSongOnChange=$clusterSongOnChange; since app start: gate=$effectiveGate " +
            "adbAccess=$adb lastWrite=$lastWrite$age writes accepted=$accepted " +
            "rejected=$rejected unanswered=$unanswered"
    }
}
