package com.evtavan.openheadunit.connection.zjsocket

import android.net.LocalSocket
import com.evtavan.openheadunit.connection.HandshakeLink
import java.io.InputStream
import java.io.OutputStream

/**
 * Thin [HandshakeLink] over a connected vendor-broker [LocalSocket]; closing
 * the link closes the socket through [ZjSocketConnector].
 */
class ZjSocketHandshakeLink(
    private val socket: LocalSocket,
    override val peerName: String? = null,
    override val peerAddress: String? = null
) : HandshakeLink {

    override val persistPeerForAutoStart = false

    /**
     * The link may resend while the peer stays silent.
     */
    override val retransmitsWhileSilent = true

    /**
     * Streams are fetched from the socket on first use, not when the link is built.
     */
    override val input: InputStream by lazy { socket.inputStream }
    override val output: OutputStream by lazy { socket.outputStream }

    /**
     * The connector owns closing the socket.
     */
    override fun close() = ZjSocketConnector.close(socket)
}
