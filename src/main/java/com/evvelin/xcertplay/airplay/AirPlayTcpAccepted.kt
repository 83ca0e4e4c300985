/*
 * Filters incoming AirPlay connections by peer address. acceptFrom loops until a socket from
 * expected arrives, reporting and closing each other one. isInternalAirPlayPeer counts loopback,
 * the local address, a local interface's address, or a failed interface lookup as internal.
 */
package com.evvelin.xcertplay.airplay

import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket

fun isInternalAirPlayPeer(peer: InetAddress, local: InetAddress): Boolean =
    peer.isLoopbackAddress || peer == local || runCatching {
        NetworkInterface.getByInetAddress(peer) != null
    }.getOrDefault(true)

@Throws(IOException::class)
fun ServerSocket.acceptFrom(
    expected: InetAddress,
    onRejected: (InetAddress) -> Unit = {},
): Socket {
    while (true) {
        val socket = accept()
        if (socket.inetAddress == expected) return socket
        onRejected(socket.inetAddress)
        runCatching { socket.close() }
    }
}
