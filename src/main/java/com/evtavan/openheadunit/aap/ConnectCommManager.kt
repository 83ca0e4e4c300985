package com.evtavan.openheadunit.aap

import java.net.Socket

/** Connects [AapService.commManager] to an established transport socket. */
internal suspend fun connectCommManager(service: AapService, socket: Socket) {
    // Exceptions from connect propagate to the caller unchanged.
    service.commManager.connect(socket)
}
