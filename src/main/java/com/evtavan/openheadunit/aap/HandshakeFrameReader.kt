/*
 * Reads one length-prefixed handshake frame at a time from a caller-supplied receive function,
 * stopping at a deadline. Each frame has a four-byte header whose second byte holds flags and
 * whose last two bytes hold a big-endian payload length; the buffer then grows to fit the body. A
 * partly read frame is kept across calls, so a call that times out resumes later, and
 * discardPendingFrame drops it. When skipEncryptedFrames is set, encrypted frames are read in full
 * and thrown away.
 */
package com.evtavan.openheadunit.aap

import java.io.IOException

internal class HandshakeFrameReader(
    private val now: () -> Long,
    private val minimumReadTimeoutMs: Int = 1,
    private val skipEncryptedFrames: Boolean = false,
    private val receive: (ByteArray, Int, Int) -> Int
) {
    private var frame = ByteArray(HEADER_LENGTH)
    private var scratch = ByteArray(HEADER_LENGTH)
    private var used = 0
    private var readingBody = false
    private var encrypted = false

    fun discardPendingFrame() {
        frame = ByteArray(HEADER_LENGTH)
        used = 0
        readingBody = false
        encrypted = false
    }

    /** stopOnIdle: give up (return null) as soon as the transport goes quiet
     *  instead of spending the whole deadline. */
    fun readFrame(deadline: Long, stopOnIdle: Boolean = false): ByteArray? {
        while (now() < deadline) {
            val required = frame.size - used
            // Scratch only grows, so one buffer serves every request.
            if (scratch.size < required) scratch = ByteArray(required)
            val remaining = deadline - now()
            if (remaining < minimumReadTimeoutMs) return null
            // With stopOnIdle each receive waits at most minimumReadTimeoutMs, so a quiet
            // transport ends the call quickly; otherwise the wait is the time left, capped at
            // Int.MAX_VALUE.
            val readTimeout = remaining
                .coerceAtMost(if (stopOnIdle) minimumReadTimeoutMs.toLong() else Int.MAX_VALUE.toLong())
                .toInt()
            val bytesRead = receive(scratch, required, readTimeout)
            // A negative count returns null but keeps the bytes read so far.
            if (bytesRead < 0) return null
            if (bytesRead == 0) {
                if (stopOnIdle) return null
                continue
            }
            if (bytesRead > required) {
                throw IOException("Handshake read exceeded requested length")
            }

            scratch.copyInto(frame, used, 0, bytesRead)
            used += bytesRead
            if (used != frame.size) continue

            if (!readingBody) {
                val flags = frame[1].toInt() and 0xFF
                val payloadLength = ((frame[2].toInt() and 0xFF) shl 8) or
                    (frame[3].toInt() and 0xFF)
                // For example, flags 9 with payload 10 gives 9 and 3 equal to 1, so the body is 14
                // bytes and the frame 18. Cleartext flags 3 with payload 5 gives a 9-byte frame.
                encrypted = skipEncryptedFrames && flags in 8..15
                if (!encrypted && (flags != 3 || payloadLength < 2)) {
                    throw IOException("Invalid cleartext handshake header")
                }
                val bodyLength = payloadLength +
                    if (encrypted && carriesTotalLength(flags)) 4 else 0
                frame = frame.copyOf(HEADER_LENGTH + bodyLength)
                readingBody = true
                if (used != frame.size) continue
            }

            // Reset before returning so the next call starts at a fresh header.
            val complete = frame
            frame = ByteArray(HEADER_LENGTH)
            used = 0
            readingBody = false
            // Encrypted frames are skipped; keep reading.
            if (!encrypted) return complete
        }
        return null
    }

    companion object {
        private const val HEADER_LENGTH = 4

        /**
         * Whether a frame with these flags carries a four-byte total length
         * after the header.
         */
        fun carriesTotalLength(flags: Int): Boolean = (flags and 3) == 1
    }
}
