package com.evvelin.xcertplay

/**
 * Per-press decisions for the joystick's open/close state, so we never open twice
 * or close twice from duplicate key-downs.
 */
class WheelJoystick {
    var on = false
        private set
    private var session: Any? = null

    /** The active CarPlay session. When it *changes* the joystick opened for the previous
     *  session is gone, so forget ours. Returns true if it reset. */
    fun updateSession(session: Any?): Boolean {
        // Compared by identity, so an equal but distinct session object still counts as a change
        // and resets.
        if (this.session === session) return false
        this.session = session
        return end()
    }

    /** What a wheel press should do while the joystick is handled here. */
    enum class Action { PASS, ON, OFF, PREVIOUS, NEXT, SELECT, BACK }

    /**
     * Order matters: an unassigned key or a call passes without touching [on], while a lost
     * session also clears it.
     */
    fun onKey(role: WheelZoomSettings.Role?, session: Boolean, inCall: Boolean): Action = when {
        role == null || inCall -> Action.PASS // unassigned keys, and every key during a call, always pass through
        !session -> { on = false; Action.PASS } // no session: the joystick is off with it
        role == WheelZoomSettings.Role.JOYSTICK -> { on = !on; if (on) Action.ON else Action.OFF }
        on -> when (role) {
            // With the joystick open, the zoom roles double as previous and next.
            WheelZoomSettings.Role.PREVIOUS, WheelZoomSettings.Role.ZOOM_IN -> Action.PREVIOUS
            WheelZoomSettings.Role.NEXT, WheelZoomSettings.Role.ZOOM_OUT -> Action.NEXT
            WheelZoomSettings.Role.SELECT -> Action.SELECT
            WheelZoomSettings.Role.MODE -> Action.BACK
            WheelZoomSettings.Role.JOYSTICK,
            WheelZoomSettings.Role.SIRI,
            WheelZoomSettings.Role.MEDIA_PLAY_PAUSE -> Action.PASS
        }
        else -> Action.PASS // joystick off: every other key passes through
    }

    /** Forget the open joystick. True if it was on. */
    fun end(): Boolean {
        val wasOn = on
        on = false
        return wasOn
    }
}
