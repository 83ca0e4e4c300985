package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.connection.AccessoryConnection

import javax.net.ssl.SSLException

/** TLS layer of the AA link. */
interface AapSsl {
    /** Encrypts [length] bytes of [buffer] starting at [offset]. */
    fun encrypt(offset: Int, length: Int, buffer: ByteArray): ByteArrayWithLimit
    /** Decrypts [length] bytes of [buffer] starting at [start]. */
    fun decrypt(start: Int, length: Int, buffer: ByteArray?): ByteArrayWithLimit
    /** Runs the TLS handshake over [connection]; true on success. */
    @Throws(SSLException::class)
    fun performHandshake(connection: AccessoryConnection): Boolean
    /**
     * Unlike performHandshake, neither this nor release declares SSLException.
     */
    fun postHandshakeReset()
    fun release()
}
