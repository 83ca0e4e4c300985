package com.evvelin.xcertplay.orchestration

internal object VideoInCarDiagnostics {
    /**
     * Describes the transmission position for the log. An unknown position keeps
     * video off until the gear reads P.
     */
    fun gearLine(parked: Boolean?, reason: String?): String = when (parked) {
        true -> "video in car gear=P"
        false -> "video in car gear=not-P"
        // A null reason prints "reason=unknown"; otherwise the reason appears verbatim after
        // gear=unknown.
        null -> "video in car gear=unknown ${reason ?: "reason=unknown"}; video stays off until the gear reads P"
    }
}
