package com.evvelin.xcertplay.media

/** Counts silent frames to insert for audio packets reported lost before a timestamp. */
class LostMusicFill(private val sampleRate: Int) {
    private val marks = ArrayDeque<Mark>()
    private var nextUs: Long? = null

    fun lossBefore(ptsUs: Long, lostPackets: Int) {
        if (marks.size == MAX_PENDING) marks.removeFirst()
        marks.addLast(Mark(ptsUs, lostPackets))
    }

    fun silenceBefore(ptsUs: Long, frames: Int, maxFrames: Int): Int {
        // Half a packet's duration: 480 frames at 48,000 Hz gives 5,000 µs of slack.
        val slackUs = frames * 500_000L / sampleRate
        // Drop marks that are already behind this packet or too far ahead of it.
        while (marks.firstOrNull()?.let { it.ptsUs < ptsUs - slackUs || it.ptsUs > ptsUs + STALE_AHEAD_US } == true) marks.removeFirst()
        // nextUs is updated before any early return, so every packet resets the expected
        // timestamp.
        val expectedUs = nextUs; nextUs = ptsUs + frames * 1_000_000L / sampleRate
        val mark = marks.firstOrNull(); if (expectedUs == null || mark == null || mark.ptsUs > ptsUs + slackUs) return 0
        marks.removeFirst()
        val missingUs = ptsUs - expectedUs; if (missingUs < slackUs) return 0
        // Gap rounded to frames: 20,000 µs at 48 kHz is 960 frames, then capped by lostPackets ×
        // frames and maxFrames.
        val missing = (missingUs * sampleRate + 500_000L) / 1_000_000L
        return missing.coerceAtMost(minOf(mark.lostPackets.toLong() * frames, maxFrames.toLong())).coerceAtLeast(0).toInt()
    }
    private class Mark(val ptsUs: Long, val lostPackets: Int)

    companion object {
        const val MAX_PENDING = 64
        const val STALE_AHEAD_US = 2_000_000L
    }
}
