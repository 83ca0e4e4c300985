package com.evvelin.xcertplay.media

import java.util.AbstractQueue
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The depacketizer's input, ordered by RTP sequence number.
 *
 * Packets ahead of the newest one are appended. A packet that falls behind the newest by at most
 * [MAX_REORDER_PACKETS] (and isn't newer by timestamp) is a late arrival and is spliced into place:
 *
 *  - **Duplicates** are dropped: a packet that orders equal to one still queued is [Placement.LATE].
 *  - **Already-passed** ones are dropped too: a packet at or before the last one handed out can
 *    never be delivered in order.
 *
 * Any other packet that doesn't move forward (or has no sequence number) starts a new run, and is
 * appended without being compared against packets of earlier runs.
 *
 * [rtpSequence] reads the sequence number from the wire bytes.
 */
class RtpReorderQueue<T : Any>(
    private val capacity: Int,
    private val sequenceOf: (T) -> Int,
    private val timestampOf: (T) -> Int,
) : AbstractQueue<T>() {

    private class Entry<T>(val item: T, val sequence: Int, val timestamp: Int, val run: Int)

    private val lock = ReentrantLock()
    private val notEmpty = lock.newCondition()

    // Delivery order: the head is the next packet to hand over.
    private val entries = LinkedList<Entry<T>>()

    /** Entry of the current run handed out last, or absent at the start of a run. */
    private var lastTaken: Entry<T>? = null

    /** Entry of the current run appended last, or absent at the start of a run. */
    private var newest: Entry<T>? = null

    /** Counts runs; entries of an older run are never reordered against. */
    private var run = 0

    override val size: Int get() = lock.withLock { entries.size }

    /**
     * What [insert] did, so the caller can count it: [APPENDED] and [REORDERED] are accepted
     * packets; [LATE] and [FULL] are drops.
     */
    enum class Placement { APPENDED, REORDERED, LATE, FULL }

    /**
     * Adds in place. Returns whether it was appended or spliced into the middle of the queue,
     * [Placement.LATE] for a late arrival (duplicate or already passed), or [Placement.FULL] for
     * an arrival at capacity.
     */
    fun insert(item: T): Placement {
        val sequence = sequenceOf(item)
        val timestamp = timestampOf(item)
        lock.withLock {
            // Checked first, so at capacity even a duplicate or late arrival reports FULL.
            if (entries.size >= capacity) return Placement.FULL

            val latest = newest
            // Appends only when the run is empty or the packet moves forward. A missing sequence
            // number never counts as late, so it starts a new run.
            if (latest != null && (sequence < 0 || latest.sequence < 0 || order(sequence, timestamp, latest) <= 0)) {
                if (isLate(sequence, timestamp, latest)) return insertLate(item, sequence, timestamp)
                // Not a plausible late arrival: the sequence restarted, so begin a new run.
                startRun()
            }
            val entry = Entry(item, sequence, timestamp, run)
            entries.addLast(entry)
            newest = entry
            notEmpty.signal()
            return Placement.APPENDED
        }
    }

    /** Starts a new run, so the next packet is appended without comparing it to earlier ones. */
    fun restartSequence() {
        lock.withLock {
            startRun()
        }
    }

    /** Never blocks: a late arrival or an arrival at capacity is refused. */
    override fun offer(e: T): Boolean = when (insert(e)) {
        Placement.APPENDED, Placement.REORDERED -> true
        Placement.LATE, Placement.FULL -> false
    }

    override fun poll(): T? = lock.withLock { takeFirst() }

    @Throws(InterruptedException::class)
    fun poll(timeout: Long, unit: TimeUnit): T? {
        var nanos = unit.toNanos(timeout)
        lock.withLock {
            while (entries.isEmpty()) {
                if (nanos <= 0) return null
                // awaitNanos returns the time left, so a spurious wakeup re-checks emptiness
                // without extending the wait.
                nanos = notEmpty.awaitNanos(nanos)
            }
            return takeFirst()
        }
    }

    override fun peek(): T? = lock.withLock { entries.peekFirst()?.item }

    // Only an entry of the current run marks the drain point.
    private fun takeFirst(): T? {
        val entry = entries.pollFirst() ?: return null
        // Older-run entries leave lastTaken alone, so they never hold back late packets of the
        // current run.
        if (entry.run == run) lastTaken = entry
        return entry.item
    }

    fun remainingCapacity(): Int = lock.withLock { capacity - entries.size }

    override fun iterator(): MutableIterator<T> {
        // A read-only copy in delivery order, taken under the lock.
        val list = lock.withLock { entries.map { it.item } }
        return Collections.unmodifiableList(list).iterator()
    }

    override fun clear() {
        lock.withLock {
            entries.clear()
            startRun()
        }
    }

    private fun startRun() {
        run++
        newest = null
        lastTaken = null
    }

    private fun isLate(sequence: Int, timestamp: Int, latest: Entry<T>): Boolean {
        if (sequence >= 0 && latest.sequence >= 0) {
            val behind = -sequenceDelta(sequence, latest.sequence)
            // Example: newest 5 and packet 65535 give a delta of -6. That is 6 behind, so the
            // packet is late if its timestamp isn't newer. Behind 0 is the same number.
            return behind in 0..MAX_REORDER_PACKETS && timestamp - latest.timestamp <= 0
        }
        return false
    }

    private fun insertLate(item: T, sequence: Int, timestamp: Int): Placement {
        // At or before the last packet handed out: it can no longer be delivered in order.
        val it = lastTaken
        // lastTaken is from the current run only, so right after a run starts nothing counts as
        // already passed.
        if (it != null && order(sequence, timestamp, it) <= 0) return Placement.LATE

        // Walk back to where this packet belongs. Equal means a duplicate. Entries of an older
        // run always count as before this packet.
        val position = entries.listIterator(entries.size)
        while (position.hasPrevious()) {
            val queued = position.previous()
            // Older-run entries stop the walk, so a late packet is never placed ahead of them.
            val after = if (queued.run == run) order(sequence, timestamp, queued) else 1
            if (after == 0) return Placement.LATE
            if (after > 0) {
                // Step back over the entry it follows, so add() places it right after that entry.
                // A walk that finds none leaves it at the head.
                position.next()
                break
            }
        }
        position.add(Entry(item, sequence, timestamp, run))
        notEmpty.signal()
        return Placement.REORDERED
    }

    /** Sign of the order of a packet against [other]: by sequence number, then by timestamp. */
    private fun order(sequence: Int, timestamp: Int, other: Entry<T>): Int {
        // Example: 2 against 65534 differs by -65532 as an Int, which sign-extends from 16 bits to
        // +4.
        val bySequence = sequenceDelta(sequence, other.sequence)
        if (bySequence != 0) return bySequence
        // Only the sign matters. A wrapping difference still gives it while the two timestamps are
        // within 2^31.
        return (timestamp - other.timestamp).coerceIn(-1, 1)
    }

    // Signed 16-bit difference, so the comparison survives the sequence number wrapping.
    private fun sequenceDelta(sequence: Int, other: Int): Int = ((sequence - other) shl 16) shr 16

    companion object {
        const val MAX_REORDER_PACKETS = 64
        const val NO_SEQUENCE = -1
        /**
         * The sequence number sits big-endian in bytes 2 and 3, so rtpSequence gives 0..65535 or
         * NO_SEQUENCE.
         */
        private const val RTP_HEADER_BYTES = 12

        /** The RTP sequence number of a packet, or [NO_SEQUENCE] if it is shorter than a header. */
        fun rtpSequence(rtp: ByteArray): Int =
            if (rtp.size < RTP_HEADER_BYTES) NO_SEQUENCE
            else ((rtp[2].toInt() and 0xFF) shl 8) or (rtp[3].toInt() and 0xFF)
    }
}
