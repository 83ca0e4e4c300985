package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * [HandshakeLink] over a [BluetoothSocket]. The socket's streams are fetched lazily on first use;
 * [close] closes the socket.
 */
class BluetoothSocketLink(private val socket: BluetoothSocket) : HandshakeLink {

    /**
     * by lazy fetches the stream once on first access and returns that same instance afterwards;
     * an unused stream is never fetched.
     */
    override val input: InputStream by lazy { socket.inputStream }

    override val output: OutputStream by lazy { socket.outputStream }

    @Throws(IOException::class)
    override fun close() {
        socket.close()
    }

    // Remote-device lookups may throw; any failure resolves to null.
    override val peerName: String?
        get() = runCatching { socket.remoteDevice?.name }.getOrNull()

    override val peerAddress: String?
        get() = runCatching { socket.remoteDevice?.address }.getOrNull()

    /**
     * Always true, so every Bluetooth peer is kept for auto-start.
     */
    override val persistPeerForAutoStart: Boolean get() = true

    override val retransmitsWhileSilent: Boolean get() = false
}
