package com.evvelin.xcertplay.hud

/**
 * Every line that appears in Navigation Output, written as a sentence.
 *
 * Each line is a named function here, so the wording can be reviewed as text
 * rather than as code.
 */
object NavigationOutputLines {

    /** The SOME/IP package. */
    const val SOMEIP_PACKAGE: String = "com.ts.car.someip.service"

    // ---- Central-display HUD: the SOME/IP gateway ------------------------

    /** Bind requested. */
    fun hudBindRequested(): String = "HUD SOME/IP bind requested ($SOMEIP_PACKAGE)"

    /** Bind refused; retried with backoff. */
    fun hudBindRefused(maxRetrySeconds: Long): String =
        "HUD SOME/IP bind refused; retrying with backoff up to ${maxRetrySeconds}s"

    /** The bind threw [error]. */
    fun hudBindFailed(error: Throwable): String =
        "HUD SOME/IP bind failed ${error.javaClass.simpleName}; retrying with backoff"

    /** Connected, with the callback, the start result and whether it started. */
    fun hudConnected(callback: Int, startResult: Int, started: Boolean): String =
        "HUD SOME/IP connected callback=$callback startResult=$startResult started=$started"

    /** [how] says how the gateway was lost. */
    fun hudGatewayLost(how: String): String = "HUD SOME/IP gateway $how"

    /**
     * Reports whether the HAL is ready.
     */
    fun hudHalReady(ready: Boolean): String = "HUD SOME/IP HAL ready=$ready"

    /** Names only the transaction code and the type of the error. */
    fun hudTransactionFailed(code: Int, error: Throwable): String =
        "HUD SOME/IP transaction $code failed ${error.javaClass.simpleName}"

    /**
     * Reports that transactions are answered again after a failure.
     */
    fun hudTransactionsAnswer(): String = "HUD SOME/IP transactions answer again"

    fun hudFireEvent(result: Int): String {
        // A result that BydHudProtocol.eventAccepted rejects is marked " (not accepted)"; an
        // accepted result has no suffix.
        val refusal = if (BydHudProtocol.eventAccepted(result)) "" else " (not accepted)"
        return "HUD fireEvent result=$result$refusal"
    }

    /** The honest wording: the command was accepted, rendering is not confirmed. */
    fun hudGuidanceAccepted(arrival: String? = null): String {
        // A null arrival leaves the timing out, and an empty one is shown as "none".
        val timing = if (arrival != null) "; arrival field26=${arrival.ifEmpty { "none" }}" else ""
        return "HUD gateway accepted guidance; rendering unconfirmed$timing"
    }

    fun hudGuidanceCleared(): String = "HUD guidance cleared"

    // ---- Instrument-cluster broadcast ------------------------------------

    fun clusterAdapter(packageName: String, simpleNavigationMode: Boolean): String =
        "cluster AMap adapter $packageName simpleNavigationMode=$simpleNavigationMode"

    fun clusterFactoryTest(): String = "cluster factory test output"

    fun clusterGuidanceSent(target: String): String = "cluster guidance dispatched to $target"

    fun clusterGuidanceEnded(): String = "cluster guidance ended"

    /**
     * Only the exception's simple class name is written, never its message.
     */
    fun clusterBroadcastFailed(error: Throwable): String =
        "cluster broadcast failed ${error.javaClass.simpleName}"

    /**
     * Reports that cluster broadcasts are dispatched again after a failure.
     */
    fun clusterBroadcastRecovered(): String = "cluster broadcast dispatched again"

    // ---- Standalone HUD receiver ------------------------------------------

    fun standaloneReady(receiverPackage: String): String =
        "standalone HUD receiver $receiverPackage ready"

    fun standaloneShows(what: String): String =
        "standalone HUD shows $what"

    fun standaloneCleared(): String =
        "standalone HUD cleared"

    /**
     * Only the exception's simple class name is written, never its message.
     */
    fun standaloneFailed(error: Throwable): String =
        "standalone HUD update failed ${error.javaClass.simpleName}; retrying"

    fun standaloneRecovered(): String =
        "standalone HUD update works again"

    // ---- The cap notice and the summary block -----------------------------

    /** [key] is the key whose further lines are suppressed. */
    fun capped(key: String): String =
        "$key changes again; further changes this session are in logcat only"

    /** The "Route guidance this session" block. */
    fun routeGuidanceSummary(
        updates: Int,
        maneuvers: Int,
        sources: Collection<String>,
        navigationOutput: Boolean,
        receivers: List<String>,
    ): String {
        // Each source is quoted, so ["a", "b"] becomes "a","b" and a blank name stays visible.
        val shown = if (sources.isEmpty()) "none" else sources.joinToString(",") { "\"$it\"" }
        // An empty receiver list is written as "none".
        val delivered = receivers.ifEmpty { listOf("none") }.joinToString(",")
        // The counts are labelled with their message ids, 0x5201 and 0x5202.
        return "Route guidance this session: 0x5201=$updates 0x5202=$maneuvers source=$shown " +
            "navigation_enabled=$navigationOutput receivers=$delivered"
    }
}
