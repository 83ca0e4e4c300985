/*
 * Builds the text of each Wi-Fi station log line from plain values. The functions hold no state
 * and only format what they are given, so the station numbers and counts passed in decide what
 * each line says.
 */
package com.evvelin.xcertplay.network

/** Formats for the Wi-Fi station log, one line per event. */
object WifiStationLines {

    fun watching() = "Android Wi-Fi station watch on (wired session)"

    fun unavailable(reason: String) = "Android Wi-Fi station watch unavailable $reason"

    fun connected(number: Int, connectedNow: Int) =
        "Android Wi-Fi station #$number connected stations=$connectedNow"

    fun disconnected(number: Int, afterSeconds: Long, connectedNow: Int) =
        "Android Wi-Fi station #$number disconnected after ${afterSeconds}s stations=$connectedNow"

    fun flags(
        number: Int,
        validated: Boolean?,
        metered: Boolean?,
        internet: Boolean?,
        iphoneHotspotRange: Boolean?,
    ) =
        "Android Wi-Fi station #$number validated=${validated.text()} metered=${metered.text()} " +
            "internet=${internet.text()} iPhoneHotspotRange=${iphoneHotspotRange.text()}"

    /**
     * A flag that has not been reported yet is null and prints as unknown, as in metered=unknown,
     * rather than as null.
     */
    private fun Boolean?.text() = this?.toString() ?: "unknown"
}
