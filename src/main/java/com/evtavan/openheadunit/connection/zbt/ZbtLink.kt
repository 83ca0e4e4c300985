package com.evtavan.openheadunit.connection.zbt

import com.evtavan.openheadunit.connection.HandshakeLink

/**
 * A [com.evtavan.openheadunit.connection.HandshakeLink] over a ZBT byte channel.
 *
 * [output]/[input] are delegated to the underlying channel.
 */
internal class ZbtLink(
    private val channel: ZbtByteChannel,
    override val peerName: String?,
    override val peerAddress: String?,
    moduleMac: String?,
) : HandshakeLink {
    override val persistPeerForAutoStart: Boolean = false
    override val retransmitsWhileSilent: Boolean = true

    /**
     * Custom getters re-read the channel's streams on every access instead of caching them at
     * construction.
     */
    override val input get() = channel.input
    override val output get() = channel.output

    /**
     * Closing this link closes the underlying channel too.
     */
    override fun close() = channel.close()
}
