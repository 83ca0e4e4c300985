/*
 * Holds one CarPlay failure as plain immutable data, with no behaviour of its own.
 */
package com.privinor.core.connection

import com.evvelin.xcertplay.network.WirelessStartupFailure

/**
 * Callers must give reason, hard and message; the other fields default to null or false.
 */
data class CarPlayFailure(
    val reason: FailureReason,
    val hard: Boolean,
    val message: String?,
    val startupFailure: WirelessStartupFailure? = null,
    val wifiResetRequired: Boolean = false,
    val stage: String? = null,
)
