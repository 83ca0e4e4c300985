package com.evvelin.xcertplay.orchestration

/** One line per startup milestone: `WIRED_TIMING <name> plug+<ms> session+<ms>`, emitted to the
 * sink. `plug` is measured from the first milestone marked, and `session` from the StartSession
 * milestone (`session=n/a` before it). */
class WiredStartupTimeline(
    private val nanoTime: () -> Long = System::nanoTime,
    private val sink: (String) -> Unit,
) {
    enum class Milestone(val label: String) {
        IPHONE_FOUND("iphone-found"),
        DATA_PATHS("data-paths"),
        NCM_ATTACHED("ncm-attached"),
        MFI_DONE("mfi-done"),
        START_SESSION("start-session"),
        NETWORK_CONNECTION("network-connection"),
        BULK_OUT_READY("bulk-out-ready"),
        TCP_ACCEPTED("tcp-accepted"),
        SESSION_ACTIVE("session-active"),
        FIRST_FRAME("first-frame"),
    }

    // The `seen` membership test and the origin/session anchor writes below run read-check-write
    // under one lock so two threads racing on the same milestone cannot both emit a line.
    private val lock = Any()
    private val seen = HashSet<Milestone>()
    private var originNanos: Long? = null
    private var startSessionNanos: Long? = null

    /** Records a milestone once. Subsequent marks of the same milestone are ignored and return null. */
    fun mark(milestone: Milestone, detail: String = ""): String? {
        val line = synchronized(lock) {
            if (!seen.add(milestone)) return@synchronized null
            val now = nanoTime()
            // Whichever milestone is marked first becomes the plug origin, so its own line reads
            // plug+0ms.
            val origin = originNanos ?: now.also { originNanos = it }
            if (milestone == Milestone.START_SESSION) startSessionNanos = now
            // START_SESSION itself prints session+0ms. Milestones marked before it print
            // session=n/a.
            val sessionPart = startSessionNanos?.let { start -> "+${millis(now - start)}ms" } ?: "=n/a"
            buildString {
                append("WIRED_TIMING ").append(milestone.label)
                append(" plug+").append(millis(now - origin)).append("ms")
                append(" session").append(sessionPart)
                if (detail.isNotEmpty()) append(' ').append(detail)
            }
        } ?: return null
        // A failing sink is swallowed and the line is still returned, so logging cannot break
        // startup.
        runCatching { sink(line) }
        return line
    }

    /** Translates the iAP2 driver's progress strings into milestones. Unknown messages are ignored. */
    fun onIap2Progress(message: String) {
        when {
            message.startsWith("iap2 authentication accepted") -> mark(Milestone.MFI_DONE)
            // Only the message prefix is matched. A second matching message is ignored by mark().
            message.startsWith("iap2 tx=0x4301") -> mark(Milestone.START_SESSION)
        }
    }

    /**
     * Truncates toward zero: 1,999,999 ns reads as 1 ms.
     */
    private fun millis(nanos: Long): Long = nanos / 1_000_000
}
