package com.evtavan.openheadunit.aap

import java.net.Socket

/** Connects through [socket] if it is still connected, else to [ip] on port 5277. */
internal suspend fun AapService.connectFoundService(socket: Socket?, ip: String) {
    // A null or no-longer-connected socket falls back to a fresh connection by IP.
    if (socket != null && socket.isConnected) commManager.connect(socket)
    else commManager.connect(ip, 5277)
}
