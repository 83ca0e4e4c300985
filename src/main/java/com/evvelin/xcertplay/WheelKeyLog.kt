package com.evvelin.xcertplay

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A private, in-memory log of our own wheel-key handling, listed in the
 * diagnostic report.
 */
object WheelKeyLog {
    private class Entry(
        val atMillis: Long,
        var text: String,
        var times: Int = 1,
        var lastMillis: Long = atMillis,
        var releaseKey: String? = null,
    ) {
        /**
         * Copies every field but [releaseKey]; the report reads only the times and text.
         */
        fun copy(): Entry = Entry(atMillis, text, times, lastMillis)
    }

    private val entries = ArrayDeque<Entry>()
    // Null until the service binds; text keys are counted, never listed.
    private var boundAtMillis: Long? = null
    private var presses = 0
    private var kept = 0
    private var textKeys = 0

    @Synchronized
    fun bound(nowMillis: Long = System.currentTimeMillis()) {
        boundAtMillis = nowMillis
    }

    @Synchronized
    fun note(message: String, nowMillis: Long = System.currentTimeMillis()) {
        add(message, nowMillis)
    }

    /** A wheel-press line whose timing waits for the matching key release. */
    @Synchronized
    fun noteAwaitingRelease(
        releaseKey: String,
        message: String,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        add(message, nowMillis, releaseKey = releaseKey)
    }

    /**
     * One wheel press. Returns whether the caller must watch for the key's release
     * and report how long it was held through [keyReleased].
     */
    @Synchronized
    fun press(
        code: Int,
        scan: Int,
        device: Int,
        kept: Boolean,
        detail: String?,
        text: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        // Text keys only raise a count and get no line or release watch, so their value stays out
        // of the log.
        if (text) {
            textKeys++
            return false
        }
        presses++
        if (kept) this.kept++
        val transient = !kept && detail == null
        val verdict = if (kept) "kept" else "left to the head unit"
        add(
            "key $code/$scan device $device $verdict${detail?.let { ": $it" } ?: ""}",
            nowMillis,
            releaseKey = if (transient) wheelReleaseKey(code, scan, device) else null,
        )
        return transient
    }

    fun keyReleased(code: Int, scan: Int, device: Int, timing: String) {
        released(wheelReleaseKey(code, scan, device), timing)
    }

    @Synchronized
    fun released(releaseKey: String, timing: String) {
        // If repeated presses merged into one waiting line, the first release times it and later
        // ones find nothing to update, as does a release whose line was evicted.
        val index = entries.indexOfLast { it.releaseKey == releaseKey }
        if (index < 0) return
        val press = entries[index]
        press.text += timing
        press.releaseKey = null
        // Now timed, the line merges into an identical finished line just before it.
        val previous = entries.getOrNull(index - 1) ?: return
        // Merges only into a finished line. For example, two equal presses held alike become one
        // line with "x2" once the second is timed.
        if (previous.releaseKey == null && previous.text == press.text) {
            previous.times += press.times
            previous.lastMillis = press.lastMillis
            entries.removeAt(index)
        }
    }

    private fun wheelReleaseKey(code: Int, scan: Int, device: Int) =
        "wheel $code/$scan/$device"

    private fun add(text: String, nowMillis: Long, releaseKey: String? = null) {
        val last = entries.lastOrNull()
        // A waiting line merges only with one waiting on the same key, so a finished line never
        // absorbs an untimed one.
        if (last != null && last.text == text && last.releaseKey == releaseKey) {
            last.times += 1
            last.lastMillis = nowMillis
            return
        }
        // Holds at most [ENTRIES] lines, dropping the oldest first; a merge adds none.
        if (entries.size == ENTRIES) entries.removeFirst()
        entries.addLast(Entry(atMillis = nowMillis, text = text, releaseKey = releaseKey))
    }

    fun report(
        bound: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<String> {
        val summary: String
        val seen: List<Entry>
        // Counters and entries are read under one lock so the summary matches the lines;
        // formatting runs outside it.
        synchronized(this) {
            val boundAt = boundAtMillis
            if (boundAt == null && entries.isEmpty()) {
                return listOf("Wheel keys: the service has not run since DiPlay started")
            }
            summary = "Wheel keys since DiPlay started:" +
                " presses=$presses kept=$kept leftToHeadUnit=${presses - kept}" +
                " textKeysNotListed=$textKeys" +
                (if (bound && boundAt != null) " boundForMs=${nowMillis - boundAt}" else " bound=false") +
                (if (bound && presses + textKeys == 0) "; no key has reached the service" else "")
            seen = entries.map { it.copy() }
        }
        // SimpleDateFormat is not thread-safe, so each report makes its own.
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        val lines = listOf(summary) + seen.map {
            "Wheel keys: ${time.format(Date(it.atMillis))}  ${it.text}" +
                if (it.times > 1) " x${it.times}, last ${time.format(Date(it.lastMillis))}" else ""
        }
        // Every line passes the diagnostic redactor; lines it rejects are dropped.
        return lines.mapNotNull(DiagnosticRedactor::redact)
    }

    /** Keys in these code ranges write text into a field, so their value never gets listed. */
    fun writesText(code: Int) =
        code in 7..18 || code in 29..63 || code in 66..78 ||
            code == 81 || code in 92..95 || code in 111..124 ||
            code in 143..163 || code in 211..218

    @Synchronized
    internal fun reset() {
        entries.clear()
        boundAtMillis = null
        presses = 0
        kept = 0
        textKeys = 0
    }

    const val ENTRIES = 40
}
