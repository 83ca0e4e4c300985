package com.evtavan.openheadunit.aap

/**
 * Pure, framework-free boot-phase timestamp collector.
 *
 * Each [Phase] is stamped **once** (first call wins) `start+<N>ms` relative
 * to the moment [begin] was called. This gives a boot-relative timeline
 * without requiring wall-clock synchronisation and keeps the class unit-
 * testable with an injected fake clock.
 *
 * Thread-safety: a single [lock] guards the origin and the [seen] set so
 * [begin] and [mark] may be called from any thread.
 *
 * @param nowMillis Clock function (injectable for tests).
 * @param sink Output line sink (injectable for tests).
 */
class WirelessTimeline(
    private val nowMillis: () -> Long,
    private val sink: (String) -> Unit
) {
    /** Phases of the wireless bring-up sequence; [label] is the logged name. */
    enum class Phase(val label: String) {
        WIFI_INIT("wifi-init"),
        GROUP_CREATE("group-create"),
        GROUP_CREATED("group-created"),
        GROUP_INFO("group-info"),
        CREDENTIALS("credentials"),
        POKE_START("poke-start"),
        POKE_CONNECTED("poke-connected"),
        HFP_SLC_START("hfp-slc-start"),
        HFP_SLC_DONE("hfp-slc-done"),
        HFP_SLC_FAILED("hfp-slc-failed"),
        PHONE_RFCOMM("phone-rfcomm"),
        WIFI_START_REQUEST("wifi-start-request"),
        WIFI_INFO_RESPONSE("wifi-info-response"),
        PHONE_JOINED("phone-joined"),
        TCP_ACCEPTED("tcp-accepted"),
        FIRST_FRAME("first-frame"),
        MODULE_REACHABLE("module-reachable"),
        MODULE_READY("module-ready"),
        MODULE_WAKE("module-wake"),
        PHONE_ON_MODULE("phone-on-module"),
        PHONE_FIRST_BYTES("phone-first-bytes")
    }

    private val seen = HashSet<Phase>()
    private var originMillis: Long? = null
    private val lock = Any()

    /**
     * Reset the timeline. Call this whenever a fresh bring-up attempt begins
     * so a new series of boot-relative stamps starts cleanly.
     *
     * Pass a positive [unlessWithinMillis] window to make the call a no-op
     * when a previous [begin] was called within that many milliseconds.
     *
     * @param reason Short string printed in the begin line.
     * @param unlessWithinMillis If > 0: skip the reset when the previous
     *   [begin] was called less than this many milliseconds ago.
     */
    fun begin(reason: String, unlessWithinMillis: Long = 0) {
        // The line is built under the lock, but the sink is called after it is released, so a slow
        // sink never blocks mark() on other threads.
        val line = synchronized(lock) {
            val now = nowMillis()
            // Gap guard: skip this reset when the previous reset happened
            // within the given window.
            val priorOrigin = originMillis
            // With the default window of 0 the range is empty, so the reset always happens. A
            // negative gap (clock behind the origin) never skips. Example: origin 1000, now 4000,
            // window 5000 gives a gap of 3000, inside 0..4999, so nothing is reset or logged.
            if (priorOrigin != null && now - priorOrigin in 0 until unlessWithinMillis) return
            originMillis = now
            seen.clear()
            "WIRELESS_TIMING begin start+0ms reason=$reason"
        }
        // A failing sink is swallowed, so logging can never abort a bring-up step.
        runCatching { sink(line) }
    }

    /**
     * Stamp [phase] with the current boot-relative millisecond offset.
     *
     * First call for a given [phase] wins; subsequent calls are ignored.
     * If [begin] has not yet been called, the call is treated as the begin
     * event (i.e. origin is set to now and the stamp reads `+0ms`).
     *
     * @param phase The phase to stamp.
     * @param detail Optional short string appended after a space. Empty
     *   string omitted cleanly.
     * @return The emitted line (for testing / callers that want to forward
     *   or post-process it), or null if this phase was already stamped.
     */
    fun mark(phase: Phase, detail: String = ""): String? {
        val line: String
        synchronized(lock) {
            // The phase is claimed before the clock is read, so a duplicate returns null without
            // touching the origin.
            if (!seen.add(phase)) return null  // already stamped — first wins
            val now = nowMillis()
            // A mark before any begin sets the origin here. The seen set is not cleared, so
            // earlier stamps still count until the next begin.
            val origin = originMillis ?: run {
                originMillis = now
                now
            }
            // Example: origin 1000, now 1250 gives "start+250ms".
            val offset = now - origin
            line = buildString {
                append("WIRELESS_TIMING ")
                append(phase.label)
                append(" start+")
                append(offset)
                append("ms")
                if (detail.isNotEmpty()) {
                    append(' ')
                    append(detail)
                }
            }
        }
        // The line is returned even when the sink throws.
        runCatching { sink(line) }
        return line
    }
}
