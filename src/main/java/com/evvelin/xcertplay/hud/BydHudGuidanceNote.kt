/*
 * Reports guidance acceptance at most twice between resets: on the first accept, and again only
 * when arrival text first appears after an accept without it.
 */
package com.evvelin.xcertplay.hud

class BydHudGuidanceNote {
    private var noted = false
    private var arrivalNoted = false

    fun accepted(arrival: String?): String? {
        val hasArrival = !arrival.isNullOrEmpty()
        if (noted && (arrivalNoted || !hasArrival)) return null
        noted = true
        arrivalNoted = hasArrival
        return NavigationOutputLines.hudGuidanceAccepted(arrival)
    }

    fun reset() {
        noted = false
        arrivalNoted = false
    }
}
