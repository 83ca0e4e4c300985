package com.evtavan.openheadunit.connection

import com.evtavan.openheadunit.utils.AppLog
import java.util.concurrent.CancellationException

/**
 * Runs [ExternalModuleCarrier.run] until the carrier stops.
 *
 * An ordinary [Exception] from the carrier is logged instead of propagated. Cancellation is
 * re-thrown.
 */
internal suspend fun runCarrierUntilStopped(
    carrier: ExternalModuleCarrier,
    route: ExternalBtTransportPolicy.Route
) {
    try {
        carrier.run()
    } catch (e: CancellationException) {
        // Must come before the Exception catch, or cancellation would be logged as an unexpected
        // stop and swallowed.
        throw e
    } catch (e: Exception) {
        AppLog.e("NativeAA: [$route] carrier stopped unexpectedly: ${e.message}", e)
    }
}
