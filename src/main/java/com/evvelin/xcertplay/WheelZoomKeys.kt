/*
 * Turns key events into zoom actions. onKey first drops zoom mode whenever the map is hidden, then
 * hands the event to WheelKeyPresses.filter with a lambda that picks the action. That lambda
 * prefers the caller's onFirstPress result and falls back to decide. decide toggles zoomMode on
 * the MODE role, and maps zoom roles only while the mode is on and the map is shown outside a
 * call. updateEligibility and timeOut both clear the mode and report whether it had been on.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.WheelZoomSettings.Role

internal class WheelZoomKeys {

    enum class Action { PASS, CONSUME, MODE_ON, MODE_OFF, ZOOM_IN, ZOOM_OUT }

    private var route: Any? = null

    var zoomMode = false
        private set

    private val presses = WheelKeyPresses()

    internal fun hasConsumedPress(key: Any) = presses.hasConsumedPress(key)

    /**
     * The same route returns false without touching the mode. A new route clears zoom mode and
     * returns true only if the mode was on.
     */
    fun updateEligibility(route: Any?): Boolean {
        if (this.route == route) return false
        this.route = route
        return timeOut()
    }

    fun onKey(
        role: Role?,
        down: Boolean,
        firstPress: Boolean,
        mapShown: Boolean,
        inCall: Boolean,
        physicalKey: Any? = role,
        onFirstPress: (() -> Action?)? = null,
    ): Action {
        if (!mapShown) timeOut()
        return presses.filter(physicalKey, down, firstPress) {
            // The override wins unless it returns null or is absent; only then does decide run.
            onFirstPress?.invoke() ?: decide(role, mapShown, inCall)
        }
    }

    private fun decide(role: Role?, mapShown: Boolean, inCall: Boolean): Action {
        if (role == null || !mapShown || inCall) {
            return Action.PASS
        }
        if (role == Role.MODE) {
            zoomMode = !zoomMode
            return if (zoomMode) Action.MODE_ON else Action.MODE_OFF
        }
        if (!zoomMode || (role != Role.ZOOM_IN && role != Role.ZOOM_OUT)) {
            return Action.PASS
        }
        return if (role == Role.ZOOM_IN) Action.ZOOM_IN else Action.ZOOM_OUT
    }

    fun timeOut(): Boolean {
        if (!zoomMode) return false
        zoomMode = false
        return true
    }
}
