package com.evvelin.xcertplay.media

/**
 * Counts how many RTP packets a stream dropped, by watching the 16-bit sequence number.
 *
 * This is a hint, not an exact tally. [lostBefore] returns how many packets are missing right
 * before the given one; duplicates and packets arriving late count as no loss.
 */
class RtpSequenceGap {

    private var last = -1

    /** Consecutive packets that arrived with a smaller number, since the last forward one. */
    private var lateInARow = 0

    fun lostBefore(rtp: ByteArray): Int {
        // Too short to hold a sequence number: no loss, and last stays.
        if (rtp.size < 4) return 0
        val seq = ((rtp[2].toInt() and 0xFF) shl 8) or (rtp[3].toInt() and 0xFF)
        // The first packet only sets the reference; -1 marks that none has been seen yet.
        if (last < 0) { last = seq; return 0 }
        // Example: last 65534 and seq 1 give gap 3, so 65535 and 0 count as lost.
        val gap = (seq - last) and 0xFFFF
        return when {
            // A duplicate neither moves last nor resets the late count.
            gap == 0 -> 0
            gap >= 0x8000 -> {
                // A forward gap spans < 2^15; a number this far behind is an out-of-order packet
                // arriving late, not a jump backwards worth losing the place over.
                //
                // But if packets keep arriving below `last`, the sequence numbers restarted, and
                // no packet would ever move `last` again. Adopt one after a run.
                if (++lateInARow >= RESTART_AFTER_LATE) { lateInARow = 0; last = seq }
                0
            }
            else -> {
                lateInARow = 0
                last = seq
                gap - 1
            }
        }
    }

    companion object {
        /** Packets in a row arriving behind `last` after which the sequence counts as restarted. */
        const val RESTART_AFTER_LATE = 4
    }
}
