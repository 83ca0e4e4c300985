package com.evvelin.xcertplay.airplay

import java.net.ProtocolException

class ControlFrameBuffer(initialCapacity: Int = 16 * 1024) {

    private var buffer = ByteArray(initialCapacity)
    private var size = 0
    // Buffered size required before another scan can complete a message, or -1
    // when the buffer must be scanned again.
    private var needed = -1

    // Number of scan passes actually performed.
    internal var scans = 0
        private set

    fun append(bytes: ByteArray, count: Int = bytes.size) {
        if (count <= 0) {
            return
        }
        // Capacity at least doubles, so repeated small appends copy the buffer only occasionally.
        ensureCapacity(size + count)
        bytes.copyInto(
            destination = buffer,
            destinationOffset = size,
            startIndex = 0,
            endIndex = count,
        )
        size += count
    }

    @Throws(ProtocolException::class)
    fun drain(): List<RtspMessage.Request> {
        if (size == 0) {
            return emptyList()
        }
        // A body that hasn't arrived yet will not become complete until it has.
        if (needed >= 0 && size < needed) {
            return emptyList()
        }
        scans++
        val result = RtspMessage.scan(buffer, size)
        if (result.consumed <= 0) {
            // A partial message will never finish by re-parsing the same bytes.
            needed = result.needed
            return result.messages
        }
        val leftover = size - result.consumed
        if (leftover > 0) {
            // Move the unconsumed tail to the front so the next scan starts at the beginning of a
            // message.
            buffer.copyInto(buffer, 0, result.consumed, size)
        }
        size = leftover
        // The scan counted needed from the old buffer start, so shift it by the consumed bytes:
        // needed 500 after consuming 200 becomes 300.
        needed = if (result.needed < 0) -1 else result.needed - result.consumed
        return result.messages
    }

    private fun ensureCapacity(required: Int) {
        if (required <= buffer.size) {
            return
        }
        var next = buffer.size
        while (next < required) {
            // Doubling past this point would overflow Int, so grow straight to the required size
            // instead.
            if (next >= Int.MAX_VALUE / 2) {
                next = required
                break
            }
            next *= 2
        }
        buffer = buffer.copyOf(newSize = maxOf(required, next))
    }
}
