package com.privinor.core.connection

import com.evvelin.xcertplay.orchestration.WirelessStartupTimeline

/**
 * Watches the CarPlay wireless link and names the step where a startup stalls: the phone
 * never joins, joins but never sends its start request, gets a lease but never opens TCP,
 * or leaves after the session connected.
 */
class CarPlayLinkWatch {
    enum class Verdict { NO_START_REQUEST, NOT_JOINED, NO_TCP, PHONE_LEFT }

    private var wifiConfigAt: Long? = null
    private var startAt: Long? = null
    private var associatedAt: Long? = null
    private var leasedAt: Long? = null
    private var tcp = false
    private var connected = false
    private var hadClient = false
    private var goneSince: Long? = null
    private var reported = false

    /**
     * This must run before each attempt, because reported otherwise keeps verdict returning null.
     */
    fun reset() {
        wifiConfigAt = null
        startAt = null
        associatedAt = null
        leasedAt = null
        tcp = false
        connected = false
        hadClient = false
        goneSince = null
        reported = false
    }

    fun onMilestone(phase: WirelessStartupTimeline.Phase, now: Long) {
        when (phase) {
            // The first timestamp wins, so repeated milestones never push timeouts later.
            WirelessStartupTimeline.Phase.WIFI_CONFIG -> if (wifiConfigAt == null) wifiConfigAt = now
            WirelessStartupTimeline.Phase.START_SESSION -> if (startAt == null) startAt = now
            WirelessStartupTimeline.Phase.PEER_ASSOCIATED -> if (associatedAt == null) associatedAt = now
            WirelessStartupTimeline.Phase.TCP_ACCEPTED -> tcp = true
            else -> Unit
        }
    }

    fun onConnected() {
        connected = true
    }

    fun onClients(clients: Int, leased: Int, now: Long) {
        val present = clients > 0
        if (present) {
            hadClient = true
            // Association counts from whichever comes first, this client report or the milestone.
            if (associatedAt == null) associatedAt = now
            goneSince = null
        } else if (hadClient && goneSince == null) {
            goneSince = now
        }
        if (leased > 0 && leasedAt == null) leasedAt = now
    }

    /**
     * At most one verdict per attempt: the first condition to trip latches reported, so the
     * log never repeats.
     */
    fun verdict(now: Long): Verdict? {
        if (reported) return null
        val found =
            if (connected) {
                goneSince?.let { g -> if (now - g >= PHONE_GONE_MILLIS) Verdict.PHONE_LEFT else null }
            } else if (tcp) {
                null
            } else {
                val prepared = wifiConfigAt
                val called = startAt
                val associated = associatedAt
                val leased = leasedAt
                when {
                    prepared == null -> null
                    // Checks follow startup order, so the earliest missing step is named. For
                    // example, WIFI_CONFIG at 1000 with no join trips NOT_JOINED at 10000.
                    associated == null ->
                        if (now - prepared >= NOT_JOINED_MILLIS) Verdict.NOT_JOINED else null
                    called == null ->
                        if (now - associated >= NO_START_MILLIS) Verdict.NO_START_REQUEST else null
                    else ->
                        if (leased != null && now - maxOf(called, leased) >= NO_TCP_MILLIS) {
                            Verdict.NO_TCP
                        } else {
                            null
                        }
                }
            }
        if (found != null) reported = true
        return found
    }

    companion object {
        /** Polling interval for checking the verdict. */
        const val POLL_MILLIS = 500L

        /** Nobody associated this long after the Wi-Fi configuration milestone. */
        const val NOT_JOINED_MILLIS = 9_000L

        /** Phone joined but never sent its start request, measured from join. */
        const val NO_START_MILLIS = 4_000L

        /** Start request and lease but no TCP connection, measured from the later of the two. */
        const val NO_TCP_MILLIS = 8_000L

        /** Phone gone this long after the session connected. */
        const val PHONE_GONE_MILLIS = 2_000L
    }
}
