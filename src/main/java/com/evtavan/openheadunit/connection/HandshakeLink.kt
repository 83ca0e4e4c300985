package com.evtavan.openheadunit.connection

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * One attached link in the shape the NativeAA handshake server consumes:
 * input and output streams plus the peer's identity.
 */
interface HandshakeLink : Closeable {
    /**
     * Both streams belong to this one link. The handshake server reads from input and writes to
     * output.
     */
    val input: InputStream
    val output: OutputStream

    /** Peer identity for diagnostics. */
    val peerAddress: String?
    val peerName: String?

    /** Whether the peer is persisted for auto-start. */
    val persistPeerForAutoStart: Boolean

    /** Whether the link needs retransmission while the phone stays silent. */
    val retransmitsWhileSilent: Boolean
}
