/*
 * Keeps outbound byte blocks in first-in, first-out order under two caps, a block count and a
 * total byte size. Making room for a new block evicts the oldest blocks, and each eviction is
 * added to dropped.
 */
package com.evvelin.xcertplay.transport

import java.util.ArrayDeque

internal class NcmOutboundQueue(
    private val maxFrames: Int = MAX_FRAMES,
    private val maxBytes: Int = MAX_BYTES,
) {
    private val blocks = ArrayDeque<ByteArray>()
    private var bytes = 0

    var dropped: Long = 0L
        private set

    val size: Int
        get() = blocks.size

    val isEmpty: Boolean
        get() = blocks.isEmpty()

    fun hasRoomFor(block: ByteArray): Boolean =
        blocks.size < maxFrames && bytes + block.size <= maxBytes

    fun offer(block: ByteArray): Int {
        var removed = 0
        // Eviction stops once the queue is empty, so a single block larger than maxBytes is still
        // queued and bytes can exceed the cap.
        while (blocks.isNotEmpty() && !hasRoomFor(block)) {
            removeHead()
            removed++
        }
        blocks.addLast(block)
        bytes += block.size
        dropped += removed
        return removed
    }

    /**
     * peek leaves the block queued, and removeHead on an empty queue does nothing, so the two can
     * be paired without extra checks.
     */
    fun peek(): ByteArray? = blocks.peekFirst()

    fun removeHead() {
        val head = blocks.pollFirst() ?: return
        bytes -= head.size
    }

    fun clear() {
        blocks.clear()
        bytes = 0
    }

    companion object {
        const val MAX_FRAMES = 128
        const val MAX_BYTES = 262_144
    }
}
