package com.evvelin.xcertplay

/**
 * For example, wired(true, false) is true, and with no session the result is always false.
 */
object HomeCardTransport {
    // Wired only while a session is running and wireless is not selected.
    fun wired(sessionRunning: Boolean, wirelessSelected: Boolean): Boolean =
        sessionRunning && !wirelessSelected
}
