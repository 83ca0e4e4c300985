package com.evtavan.openheadunit.connection

/**
 * Built by carrier() for ZBT, BLINK or ZJ_SOCKET only.
 */
interface ExternalModuleCarrier {
    /** Runs the carrier until it finishes or is cancelled. */
    suspend fun run()

    /** Stops the carrier. */
    fun close()

    fun requestWake()
}
