package com.evtavan.openheadunit.aap

internal object HandshakeMessagePolicy {
    /**
     * Whether the frame is a version response (message type 2 on the control
     * channel).
     */
    fun isLateVersionResponse(frame: ByteArray): Boolean {
        // Requires the 4-byte header plus two type bytes. Byte 0 is the channel.
        return frame.size >= 6 &&
            frame[0] == 0.toByte() &&
            frame[4] == 0.toByte() &&
            frame[5] == 2.toByte()
    }
    /**
     * Terminal means channel 0 with type bytes 0xFF 0xFF, or type 0 15.
     */
    fun isTerminalResponse(frame: ByteArray): Boolean {
        if (frame.size < 6 || frame[0] != 0.toByte()) return false
        return (frame[4] == (-1).toByte() && frame[5] == (-1).toByte()) ||
            (frame[4] == 0.toByte() && frame[5] == 15.toByte())
    }

    /** Number of initial version requests to send: three over USB, one otherwise. */
    fun versionRequests(isUsb: Boolean): Int =
        if (isUsb) 3 else 1
}
