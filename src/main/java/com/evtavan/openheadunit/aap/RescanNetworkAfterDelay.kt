package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.utils.AppLog
import kotlinx.coroutines.delay

/**
 * Waits briefly after a network became available, then starts a network scan.
 */
internal suspend fun rescanNetworkAfterDelay(service: AapService) {
    delay(500)
    // Read after the 500 ms delay; if still null, nothing is scanned or flagged.
    val discovery = service.networkDiscovery ?: return
    // A scan is already running; make the next one start without waiting.
    if (!discovery.startScan()) {
        service.rescanWithoutWaiting = true
        AppLog.i("NetworkMonitor: a scan was already in flight; the next one will not wait")
    }
}
