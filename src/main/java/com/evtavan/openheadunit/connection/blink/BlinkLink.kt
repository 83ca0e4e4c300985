package com.evtavan.openheadunit.connection.blink

import com.evtavan.openheadunit.connection.HandshakeLink
import java.io.InputStream
import java.io.OutputStream

/**
 * [HandshakeLink] over a [BlinkAutoSerialChannel.FrameStream]. It has no peer name, does not
 * persist the peer for auto-start and does not retransmit while silent.
 */
class BlinkLink(
    private val stream: BlinkAutoSerialChannel.FrameStream,
    override val peerAddress: String?
) : HandshakeLink {

    /**
     * Both streams come from the frame stream on every access; none is cached here.
     */
    override val input: InputStream get() = stream.input
    override val output: OutputStream get() = stream.output

    override val peerName: String? = null
    override val persistPeerForAutoStart: Boolean = false
    override val retransmitsWhileSilent: Boolean = false

    /**
     * Closing the link closes the frame stream.
     */
    override fun close() = stream.close()
}
