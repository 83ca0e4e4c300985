package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ConnectionFailureCause
import java.io.IOException

/** Typed reasons a wireless CarPlay start gives up. */
enum class WirelessStartupFailure {
    BLUETOOTH_UNUSABLE,
    WIFI_DIRECT_BESIDE_HOTSPOT,
    HOTSPOT_NOT_READY,
    HOTSPOT_CONFIGURATION,
    FIRST_TCP_TIMEOUT,
}

class WirelessStartupException(
    val failure: WirelessStartupFailure,
    message: String,
    val knownCause: ConnectionFailureCause? = null,
) : IOException(message)
