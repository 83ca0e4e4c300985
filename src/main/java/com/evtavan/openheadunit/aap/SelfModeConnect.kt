package com.evtavan.openheadunit.aap

/** Connects to the local server on port 5277; returns whether the connection is up. */
internal suspend fun AapService.connectSelfMode(): Boolean {
    commManager.connect("127.0.0.1", 5277)
    // Success is read from isConnected afterwards, not from the connect call.
    return commManager.isConnected
}
