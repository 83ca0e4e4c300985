package com.evvelin.xcertplay.orchestration

import java.io.IOException

internal fun isWirelessHandoffInProgress(
    handoffRequested: Boolean,
    tunnelActive: Boolean,
    sessionActive: Boolean,
): Boolean = handoffRequested || tunnelActive || sessionActive

/**
 * Needs an IOException mentioning "iAP2 link ended", and only once a session, frame or AirPlay
 * setup has occurred.
 */
internal fun isRfcommEofAfterAirPlaySession(
    error: Throwable,
    sessionActive: Boolean,
    frameRendered: Boolean,
    airPlaySetupReached: Boolean = false,
): Boolean =
    (sessionActive || frameRendered || airPlaySetupReached) &&
        error is IOException &&
        error.message?.contains("iAP2 link ended") == true
