package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.utils.AppLog

import kotlinx.coroutines.delay

/**
 * Wait [delayMs], then run one fresh scan pass — unless the wireless server
 * is gone or a connection is being set up / live.
 */
internal suspend fun AapService.restartDiscoveryAfter(delayMs: Long) {
    delay(delayMs)
    // Both checks run only after the delay, so a server stop or new connection during the wait
    // ends the loop.
    when {
        wirelessServer == null ->
            AppLog.i("AapService: Discovery loop ends — the wireless server is gone")
        commManager.isBusy() ->
            AppLog.i("AapService: Discovery loop ends — a connection is live or being set up")
        else -> startDiscovery()
    }
}
