package com.evvelin.xcertplay.hud

/** Which “BT paused” message is honest about the result.
 *
 *  “BT paused” while Bluetooth is still on would say pairing is off
 *  when it is not, and claiming the opposite after a successful
 *  disable would hide a failure.
 *
 *  [radioBefore] is `null` when the radio state could not be read,
 *  [stillCurrent] is whether CarPlay was still current when the
 *  disable returned, and [adbAccess] is the access state that was
 *  in force. */
object BluetoothPauseOutcome {
    fun describe(
        paused: Boolean,
        radioBefore: Boolean?,
        stillCurrent: Boolean,
        adbAccess: String?,
    ): String = when {
        // Branch order matters: a cancellation is reported before radio state, so an ended CarPlay
        // is never called skipped or failed.
        paused -> "car Bluetooth paused: Android Bluetooth is off until CarPlay ends"
        // CarPlay ended before the pause finished, so this is not a failure.
        !stillCurrent -> "car Bluetooth pause cancelled: CarPlay ended first"
        radioBefore == false -> "car Bluetooth pause skipped: Android Bluetooth was already off"
        radioBefore == null -> "car Bluetooth pause skipped: Android Bluetooth state unknown"
        // Both failure messages are reached only when the radio was on, CarPlay was still current
        // and no pause happened, the same case that failed() returns true for.
        adbAccess != null && adbAccess != "READY" ->
            "car Bluetooth pause failed: ADB access $adbAccess"
        else -> "car Bluetooth pause failed: Android Bluetooth stayed on"
    }

    /** Whether the pause was actually *attempted* and failed, as
     *  opposed to skipped, cancelled, or successful. */
    fun failed(paused: Boolean, radioBefore: Boolean?, stillCurrent: Boolean): Boolean =
        !paused && stillCurrent && radioBefore == true
}
