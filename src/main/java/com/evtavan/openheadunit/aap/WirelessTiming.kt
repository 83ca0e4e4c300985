package com.evtavan.openheadunit.aap

import android.os.SystemClock
import android.util.Log
import com.evtavan.openheadunit.utils.DiagnosticJournal

/**
 * Process-wide wireless bring-up timeline — the single call-site façade.
 *
 * All callers use this object rather than [WirelessTimeline] directly so
 * the [DiagnosticJournal] sink and [Log] output happen in one place.
 *
 * Use [maskBssid] to produce a safe token for a BSSID in a detail string.
 */
object WirelessTiming {

    /** Window for treating a retry as a same-bring-up continuation (ms). */
    const val SAME_BRING_UP_MILLIS = 5000L

    /**
     * elapsedRealtime is monotonic and keeps counting in deep sleep, so offsets are unaffected by
     * wall-clock changes.
     */
    private val timeline = WirelessTimeline(
        nowMillis = { SystemClock.elapsedRealtime() },
        sink = ::timelineLog
    )

    private fun timelineLog(line: String) {
        // Logged and also persisted in the diagnostic journal at level 4.
        Log.i("OPENHU", line)
        DiagnosticJournal.record(4, line)
    }

    /** Reset for a fresh bring-up. No-op when previous begin was recent. */
    fun begin(reason: String, unlessWithinMillis: Long = 0L) =
        timeline.begin(reason, unlessWithinMillis)

    /** Stamp [phase] now. First call wins; subsequent calls are ignored. */
    fun mark(phase: WirelessTimeline.Phase, detail: String = "") {
        // The emitted line or null is discarded here.
        timeline.mark(phase, detail)
    }

    /**
     * Mask a BSSID for inclusion in a timing detail string. Never emit the
     * raw MAC — it is a stable radio fingerprint.
     */
    fun maskBssid(bssid: String?): String {
        // Trimming and lowercasing make case and whitespace variants of one address hash to the
        // same token.
        val mac = bssid?.trim()?.lowercase().orEmpty()
        // Empty, "0" and placeholder addresses map to "none" rather than a hash token.
        if (mac.isEmpty() || mac == "0" || mac == "02:00:00:00:00:00" || mac == "00:00:00:00:00:00") return "none"
        // 32-bit FNV-1a hash of the normalized MAC.
        val h = mac.fold(0x811c9dc5.toInt()) { acc, c -> (acc xor c.code) * 0x01000193 }
        // Int arithmetic wraps, which gives the 32-bit hash. %08x prints negative values as
        // unsigned hex padded to 8 digits.
        return "h%08x".format(h)
    }
}
