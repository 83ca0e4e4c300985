package com.evtavan.openheadunit.connection

/**
 * connect suspends, but recvBlocking and sendBlocking block the calling thread for up to their ms
 * timeout, so callers must invoke them from a thread that may block.
 */
interface AccessoryConnection {
    /** Establishes the link and returns true iff it succeeded. */
    suspend fun connect(): Boolean

    /** Tears down the link. */
    fun disconnect()

    /** Whether the link is currently established. */
    val isConnected: Boolean

    /** Whether the link delivers whole protocol messages per read; if false the session may read
     *  partial data. */
    val isSingleMessage: Boolean

    /** Largest single packet the output side accepts. 0 means unknown, so no cap applies. */
    val outMaxPacketSize: Int get() = 0

    /**
     * Reads up to [length] bytes into [buf] and returns the count read; with [readFully] it waits
     * for the whole [length]. Blocks at most [timeout] ms.
     */
    fun recvBlocking(buf: ByteArray, length: Int, timeout: Int, readFully: Boolean): Int

    /**
     * Writes up to [length] bytes from [buf], returning the count sent; blocks at most [timeout] ms.
     */
    fun sendBlocking(buf: ByteArray, length: Int, timeout: Int): Int
}
