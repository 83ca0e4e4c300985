package com.privinor.core.connection.aa

import com.privinor.core.connection.AdapterEvent
import com.privinor.core.connection.FailureReason
import com.privinor.core.connection.ProgressStage
import com.privinor.core.core.Transport

/**
 * Transport-neutral Android Auto session tracker.
 *
 * Feed it decoded lifecycle facts (adapter states, logged events, clock ticks); it answers with
 * [AdapterEvent]s and keeps the retry ladder: loss counts, refusal counts, re-poke and re-switch
 * deadlines. It holds no Android reference.
 */
class AaSessionTracker(
    private val transport: Transport,
    private val limits: Limits = Limits(),
    /**
     * Self mode: the session is not driven by a wireless phone, so the wireless ladder is off and
     * an unexpected session end fails as [FailureReason.ENGINE].
     */
    private val selfMode: Boolean = false,
) {
    /** Counts and timeouts of the retry ladder. */
    data class Limits(
        /** Wi-Fi refusals by the phone before failing. */
        val maxRefusals: Int = 2,
        /** Settle timeouts after the phone got the network details before failing. */
        val maxSettleTimeouts: Int = 2,
        /** Unreadable Wi-Fi Direct addresses before failing. */
        val maxBssidUnresolved: Int = 2,
        /** Re-pokes that do not produce an accept before calling the phone deaf. */
        val maxPokeNoAccept: Int = 2,
        /** Dropped connections before failing. */
        val maxLosses: Int = 3,
        /** No accept by this point shows a waiting hint; also the re-poke interval. */
        val acceptHintMillis: Long = 45_000,
        /** No accept by this point is terminal and names what happened. */
        val acceptTimeoutMillis: Long = 120_000,
        /** How long a USB phone gets to start Android Auto. */
        val usbTimeoutMillis: Long = 60_000,
        /** A service not running this long after [begin] counts as stopped. */
        val startGraceMillis: Long = 15_000,
        /** How long a pending end must hold before the session ends. */
        val endDebounceMillis: Long = 2_000,
        /** Delay before re-poking after a lost session. */
        val repokeAfterLossMillis: Long = 3_000,
        /** How long a USB re-switch gets to produce a new session. */
        val staleReplugMillis: Long = 8_000,
        /** End debounce on USB for a session that never showed video. */
        val noVideoEndDebounceMillis: Long = 500,
    )

    /** Whether the phone answered this attempt; stops the accept clocks. */
    private var accepted = false
    private var connected = false
    private var sessionLive = false
    /**
     * These counts are never reset, so they add up over every attempt this tracker makes.
     */
    private var losses = 0
    private var staleReswitches = 0
    private var refusals = 0
    private var settleTimeouts = 0
    private var bssidUnresolved = 0
    private var pokeNoAccept = 0
    /** Set by LINK_READ_TIMEOUT; names the cause of the drop that follows it. Cleared at session end. */
    private var readTimeout = false
    /** Frequency of a DFS Wi-Fi Direct channel, quoted on any failure. */
    private var dfsChannel: String? = null
    /**
     * Set when the phone reports a status of 0 with type 6; it turns a settle timeout into
     * PHONE_NEVER_REACHED_CAR and is cleared at session end.
     */
    private var phoneJoined = false

    private var startedAt = 0L
    private var waitingSince = 0L
    private var hinted = false
    private var step = 0

    /**
     * Self mode counts as not wireless even on a wireless transport, so it never re-pokes and
     * never takes the wireless-only events.
     */
    private val wireless = transport == Transport.WIRELESS && !selfMode
    /**
     * Wireless has the extra joining-Wi-Fi step, so progress runs 1..4 there and 1..3 otherwise.
     */
    private val stepCount = if (wireless) 4 else 3

    private var nextRepokeAt: Long? = null
    private var reswitchDeadline: Long? = null
    private var reswitchRequested = false

    private var sawServiceRunning = false
    /**
     * Non-null while a reported disconnect waits out its debounce; a new session state clears it.
     */
    private var pendingEndSince: Long? = null
    var terminal = false
        private set

    /** Arm the clocks at the moment the handshake is sent. */
    fun begin(now: Long): List<AdapterEvent> {
        startedAt = now
        backToWaiting(now)
        // USB has no Bluetooth poke, so no re-poke is armed there.
        nextRepokeAt = if (wireless) now + limits.acceptHintMillis else null
        return progress(1, ProgressStage.WAITING_FOR_PHONE)
    }

    /** The adapter's published connection state. */
    fun onState(
        connection: String,
        message: String?,
        serviceRunning: Boolean,
        firstFrame: Boolean,
        now: Long,
    ): List<AdapterEvent> {
        // After a verdict every input is ignored, so at most one Ended or Failed is ever emitted.
        if (terminal) return emptyList()
        if (serviceRunning) sawServiceRunning = true
        // A null message keeps the previous one, so a later failure still quotes the last real
        // error.
        message?.let { lastError = it }

        val out = mutableListOf<AdapterEvent>()
        when (connection) {
            "StartingTransport", "Connecting", "Connected" -> {
                enterSession()
                // On wireless both state groups map to step 4; progress() drops the repeat, so
                // only the first produces an event.
                out += if (wireless) progress(4, ProgressStage.STARTING_PROJECTION)
                else progress(2, ProgressStage.HANDSHAKE)
            }
            "TransportStarted", "HandshakeComplete" -> {
                enterSession()
                out += if (wireless) progress(4, ProgressStage.STARTING_PROJECTION)
                else progress(3, ProgressStage.STARTING_PROJECTION)
                // Connected comes from a first frame only once the transport is up.
                if (firstFrame) out += connect()
            }
            "Disconnected", "Error" -> {
                // Marking the session live here makes the end debounce and the stale-USB re-switch
                // below apply to it.
                if (!wireless && !sessionLive && message != null &&
                    message.contains("Handshake failed", ignoreCase = true)
                ) {
                    // On USB a failed handshake still means the phone started a session.
                    sessionLive = true
                }
                // Start the end debounce; onTick ends the session once it has held.
                if (sessionLive && pendingEndSince == null) pendingEndSince = now
            }
        }

        // Before the grace period runs out, a service that has not started yet is not a failure;
        // once it was seen running, stopping fails at once.
        if (!serviceRunning && !sessionLive) {
            if (sawServiceRunning || now - startedAt >= limits.startGraceMillis) {
                out += fail(FailureReason.ENGINE, "the Android Auto service stopped")
            }
        }
        return out
    }

    /** A lifecycle event an engine logged. Unknown kinds are ignored by design. */
    fun onEvent(kind: String, detail: String?, now: Long): List<AdapterEvent> {
        if (terminal) return emptyList()
        val d = AaProtocol.parseDetail(detail)

        // Wireless-only events mean nothing on a USB session.
        if (kind in WIRELESS_ONLY && !wireless) return emptyList()
        // A wireless user denying a phone's USB prompt is not their failure.
        if (kind == "USB_PERMISSION_DENIED" && wireless) return emptyList()

        when (kind) {
            "FIRST_VIDEO_FRAME" ->
                return if (sessionLive) connect() else emptyList()

            "BT_CHANNEL_ACCEPTED" -> {
                // The phone answered; cancels the dead-phone verdict.
                accepted = true
                nextRepokeAt = null
                return progress(2, ProgressStage.HANDSHAKE)
            }

            "QUICK_RECONNECT" -> {
                // Any result other than "fallback" counts as the phone answering.
                return if (d["result"] == "fallback") {
                    // The quick reconnect fell back: wait for the phone again and re-poke soon.
                    backToWaiting(now)
                    nextRepokeAt = now + limits.repokeAfterLossMillis
                    emptyList()
                } else {
                    accepted = true
                    nextRepokeAt = null
                    progress(2, ProgressStage.HANDSHAKE)
                }
            }

            "CREDENTIALS_SENT" -> {
                // The phone got the network details, so it has answered.
                accepted = true
                return progress(3, ProgressStage.JOINING_WIFI)
            }

            "SESSION_ENDED" -> {
                return endSession(
                    userExit = d["userExit"] == "true",
                    clean = d["clean"] == "true",
                    now = now,
                )
            }

            "HEAD_UNIT_SERVER_STUCK" -> {
                // A live session is left alone; only a session that never started fails here.
                if (sessionLive) {
                    return emptyList()
                }
                return fail(
                    FailureReason.HEAD_UNIT_SERVER_STUCK,
                    "Android Auto's head unit server took the connection and never answered (${d["endpoint"] ?: "5277"})",
                )
            }

            "ORIENTATION_CHANGED" -> {
                // Only a live session restarts for a new shape.
                if (sessionLive) {
                    val reason =
                        if (d["cause"] == "window-shape") "the projection window changed shape"
                        else "the screen turned " + (d["screen"] ?: "")
                    // trimEnd drops the trailing space left when no screen value was given.
                    return listOf(AdapterEvent.Restart(reason.trimEnd()))
                }
            }

            "LINK_READ_TIMEOUT" -> {
                readTimeout = true
                return emptyList()
            }

            "PHONE_WIFI_STATUS" -> {
                return onWifiStatus(d, now)
            }

            "EXTERNAL_BLUETOOTH" -> {
                return fail(
                    FailureReason.EXTERNAL_BLUETOOTH,
                    "this unit's Bluetooth is an external module the app cannot reach" +
                            (d["evidence"]?.let { " ($it)" } ?: ""),
                )
            }

            "EXTERNAL_MODULE_UNAVAILABLE" -> {
                return fail(
                    FailureReason.EXTERNAL_MODULE,
                    "the stereo's Bluetooth module could not be reached over " +
                            (d["route"] ?: "its route") +
                            (d["reason"]?.let { ": $it" } ?: ""),
                )
            }

            "BLUETOOTH_UNAVAILABLE" -> {
                return if (d["cause"] == "permission") {
                    fail(FailureReason.BLOCKED, "Bluetooth permission missing")
                } else {
                    fail(FailureReason.HEAD_UNIT_BLUETOOTH_OFF, "Bluetooth is off")
                }
            }

            "BSSID_UNRESOLVED" -> {
                if (d["location"] == "off") {
                    return fail(
                        FailureReason.HEAD_UNIT_LOCATION_OFF,
                        "Location is off, so the Wi-Fi Direct address is hidden",
                    )
                }
                bssidUnresolved++
                return repeatOrFail(
                    bssidUnresolved,
                    limits.maxBssidUnresolved,
                    FailureReason.WIFI_SETUP_FAILED,
                    "the Wi-Fi Direct address could not be read",
                    now,
                )
            }

            "WIFI_DIRECT_GROUP_FAILED" -> {
                return fail(
                    FailureReason.WIFI_SETUP_FAILED,
                    "this screen could not create its Wi-Fi Direct group" +
                            (d["reason"]?.let { " ($it)" } ?: ""),
                )
            }

            "WIFI_OFF" -> {
                return fail(FailureReason.HEAD_UNIT_WIFI_OFF, "Wi-Fi is off")
            }

            "P2P_OWNED_BY_OTHER" ->
                return fail(FailureReason.WIFI_SETUP_FAILED, "Wi-Fi Direct is in use by another app")

            "DFS_CHANNEL" -> {
                // Not terminal; the frequency is quoted if the attempt later fails.
                dfsChannel = d["frequency"]
                return emptyList()
            }

            "POKE_ANSWERED_NO_ACCEPT" -> {
                pokeNoAccept++
                return repeatOrFail(
                    pokeNoAccept,
                    limits.maxPokeNoAccept,
                    FailureReason.PHONE_DID_NOT_ANSWER,
                    "the phone answers Bluetooth but never starts Android Auto",
                    now,
                    waiting = false,
                )
            }

            "CARLINK_START_REFUSED" ->
                return fail(FailureReason.ENGINE, "Android did not let the Android Auto service start")

            "CARLINK_AOA_SWITCH_FAILED" ->
                return fail(FailureReason.USB, "the phone did not switch to Android Auto over USB")

            "CARLINK_AOA_STALE" ->
                return fail(FailureReason.USB, "unplug the phone and plug it in again")

            "CARLINK_USB_DEVICE_MISSING" ->
                return fail(FailureReason.USB, "the phone is no longer on USB")

            "USB_PERMISSION_DENIED" ->
                return fail(FailureReason.USB, "USB access was not allowed")

            "STARVATION_ADVICE" -> {
                return fail(
                    FailureReason.LINK_TOO_WEAK,
                    (d["sessions"] ?: "several") + " sessions in a row carried no video",
                )
            }

            "BOOT_LOOP_PAUSE" -> {
                return fail(FailureReason.ENGINE, "wireless is paused by the engine's boot-loop guard")
            }

            "HEAD_UNIT_SERVER_CLOSED" -> {
                return fail(FailureReason.HEAD_UNIT_SERVER_OFF, "Android Auto's head unit server is not running (127.0.0.1:5277)")
            }

            "HANDSHAKE_BACKOFF" -> {
                return fail(
                    FailureReason.BLUETOOTH,
                    "the phone's Bluetooth handshake stayed silent (${d["failures"] ?: "several"} attempts)",
                )
            }

            "SETTLE_TIMEOUT" -> {
                // Chosen at the time of each timeout, so the two allowed timeouts may carry
                // different reasons.
                val reason = if (phoneJoined) FailureReason.PHONE_NEVER_REACHED_CAR
                else FailureReason.PHONE_REFUSED_WIFI
                return repeatOrFail(
                    ++settleTimeouts, limits.maxSettleTimeouts, reason,
                    "no connection ${d["seconds"] ?: ""}s after the phone got the network details", now,
                )
            }
        }
        return emptyList()
    }

    /**
     * Time-driven verdicts: the debounced session end, the USB re-switch deadline, and the
     * accept timeouts while the phone has not answered.
     */
    fun onTick(now: Long): List<AdapterEvent> {
        if (terminal) return emptyList()
        pendingEndSince?.let {
            // A USB session that never showed video ends after 500 ms instead of 2000 ms, so the
            // re-switch starts sooner.
            val debounce =
                if (!wireless && !connected && !selfMode) limits.noVideoEndDebounceMillis
                else limits.endDebounceMillis
            // A debounced end carries neither userExit nor clean, so it is handled as a dropped
            // connection.
            if (now - it >= debounce) return endSession(false, false, now)
        }
        // Any new session state clears this deadline in enterSession, so it only fires if no
        // session came back in time.
        reswitchDeadline?.let { deadline ->
            if (!sessionLive && now >= deadline) {
                return fail(FailureReason.USB, "unplug the phone and plug it in again (it did not start a new Android Auto session over USB)")
            }
        }
        // Once the phone answered, a session is live, or in self mode, the accept clocks below do
        // not run.
        if (sessionLive || accepted || selfMode) return emptyList()

        // With the defaults and waitingSince at 0: on wireless the hint comes at 45000 and the
        // failure at 120000; on USB the failure comes at 60000.
        val waited = now - waitingSince
        if (!wireless) {
            return if (waited >= limits.usbTimeoutMillis) {
                fail(FailureReason.PHONE_DID_NOT_ANSWER, "the phone did not start Android Auto over USB (unlock it and accept the prompt)")
            } else emptyList()
        }
        if (waited >= limits.acceptTimeoutMillis) {
            return fail(FailureReason.PHONE_DID_NOT_ANSWER, "the phone did not answer over Bluetooth")
        }
        if (waited >= limits.acceptHintMillis && !hinted) {
            hinted = true
            // A one-time waiting hint; the verdict comes later.
            return listOf(
                AdapterEvent.Retrying(
                    1,
                    FailureReason.PHONE_DID_NOT_ANSWER,
                ),
            )
        }
        return emptyList()
    }

    /** Whether a re-poke is due at [now]; if so, arms the next one. */
    fun shouldRepoke(now: Long): Boolean {
        // With begin at 0, the first re-poke is due at 45000 and the next at 90000, as each one
        // re-arms the interval.
        val deadline = nextRepokeAt ?: return false
        if (!terminal && wireless && !sessionLive && !accepted && now >= deadline) {
            nextRepokeAt = now + limits.acceptHintMillis
            return true
        }
        return false
    }

    /** Returns and clears the pending USB re-switch request. */
    fun takeReswitchRequest(): Boolean {
        // Read-and-clear, so a single request is acted on once.
        val r = reswitchRequested
        reswitchRequested = false
        return r
    }

    /** The newest non-null state message, quoted in some failures. */
    private var lastError: String? = null

    /** The Android Auto process has died. */
    fun onProcessDied(): List<AdapterEvent> =
        if (terminal) emptyList() else fail(FailureReason.ENGINE, "the Android Auto process stopped")

    /**
     * Stops all further output without emitting a verdict.
     */
    fun close() {
        terminal = true
    }

    private fun onWifiStatus(d: Map<String, String>, now: Long): List<AdapterEvent> {
        // A missing or non-numeric status is ignored and counts as no refusal.
        val status = d["status"]?.toIntOrNull() ?: return emptyList()
        val type = d["type"]?.toIntOrNull()

        if (status == 0) {
            if (type == CONNECT_STATUS) phoneJoined = true
            return emptyList()
        }

        // Every non-zero status counts; with maxRefusals 2 the first retries and the second fails.
        refusals++
        return repeatOrFail(
            refusals, limits.maxRefusals, FailureReason.PHONE_REFUSED_WIFI,
            "the phone refused the Wi-Fi network (type $type, status $status)", now,
        )
    }

    /** A session is up: the phone has answered and all waiting clocks stop. */
    private fun enterSession() {
        // Clearing the pending end lets a session that comes back inside the debounce carry on
        // without ending.
        accepted = true
        sessionLive = true
        pendingEndSince = null
        nextRepokeAt = null
        reswitchDeadline = null
    }

    private fun connect(): List<AdapterEvent> {
        // Connected is emitted once per session; endSession resets the flag for the next one.
        if (connected) return emptyList()
        connected = true
        return listOf(AdapterEvent.Connected)
    }

    /** Ends the live session and decides between ending, retrying and failing. */
    private fun endSession(userExit: Boolean, clean: Boolean, now: Long): List<AdapterEvent> {
        // A second end report for a session already ended does nothing.
        if (!sessionLive && pendingEndSince == null) return emptyList()
        // Captured before the reset below, which clears both flags.
        val hadFrames = connected
        val stalled = readTimeout
        sessionLive = false
        connected = false
        pendingEndSince = null
        readTimeout = false
        phoneJoined = false

        // A user exit wins over a clean end when both are reported.
        if (userExit) return ended(byUser = true)
        if (clean) return ended(byUser = false)
        if (selfMode) {
            return fail(FailureReason.ENGINE, "Android Auto on this screen stopped${lastError?.let { " ($it)" } ?: ""}")
        }
        if (!wireless && !hadFrames) {
            // A USB session without video: ask for one re-switch, then tell the user to replug.
            if (staleReswitches++ == 0) {
                backToWaiting(now)
                reswitchRequested = true
                reswitchDeadline = now + limits.staleReplugMillis
                return listOf(
                    AdapterEvent.Retrying(
                        1,
                        FailureReason.USB,
                        "the phone was still in an earlier Android Auto session; restarting its USB link",
                    ),
                )
            }
            return fail(FailureReason.USB, STALE_REPLUG)
        }
        // With maxLosses 3, losses 1 and 2 retry and the third fails.
        losses++
        val reason =
            if (!wireless) FailureReason.USB
            else if (!stalled && hadFrames) FailureReason.ENGINE
            else FailureReason.LINK_TOO_WEAK

        if (losses >= limits.maxLosses) {
            return fail(reason, "the connection dropped $losses times${lastError?.let { " ($it)" } ?: ""}")
        }
        backToWaiting(now)
        // After a drop the phone is re-poked after 3000 ms rather than waiting the full hint
        // interval.
        if (wireless) nextRepokeAt = now + limits.repokeAfterLossMillis
        return listOf(AdapterEvent.Retrying(losses, reason))
    }

    /**
     * Retries until [count] reaches [max], then fails. With [waiting], the attempt goes back to
     * waiting for the phone and the next re-poke is armed.
     */
    private fun repeatOrFail(
        count: Int,
        max: Int,
        reason: FailureReason,
        detail: String,
        now: Long,
        waiting: Boolean = true,
    ): List<AdapterEvent> = if (count >= max) {
        // count is already incremented by the caller; with max 2, count 1 gives Retrying(1) and
        // count 2 fails.
        fail(reason, detail)
    } else {
        if (waiting) {
            backToWaiting(now)
            // Re-arms the re-poke one hint interval from now for the new attempt.
            nextRepokeAt = now + limits.acceptHintMillis
        }
        listOf(AdapterEvent.Retrying(count, reason))
    }

    /** A fresh accept clock for a fresh attempt. */
    private fun backToWaiting(now: Long) {
        waitingSince = now
        accepted = false
        hinted = false
        // Zeroing the step lets the new attempt show progress from step 1 again.
        step = 0
    }

    /** Progress only moves forward within an attempt; [backToWaiting] resets it. */
    private fun progress(newStep: Int, stage: ProgressStage): List<AdapterEvent> {
        // Repeated or backward stages emit nothing.
        if (newStep <= step) return emptyList()
        step = newStep
        return listOf(AdapterEvent.Progress(newStep, stepCount, stage))
    }

    private fun ended(byUser: Boolean): List<AdapterEvent> {
        // Ending is terminal too; later inputs return nothing.
        terminal = true
        return listOf(AdapterEvent.Ended(byUser))
    }

    private fun fail(reason: FailureReason, detail: String): List<AdapterEvent> {
        terminal = true
        // The DFS note is added to every failure once a DFS channel was reported, whatever the
        // reason.
        val channelNote = if (dfsChannel != null)
            "; the Wi-Fi Direct group was on $dfsChannel MHz, a channel most phones cannot join"
        else ""
        return listOf(AdapterEvent.Failed(reason, detail + channelNote))
    }

    private companion object {
        const val CONNECT_STATUS = 6

        const val STALE_REPLUG =
            "unplug the phone and plug it in again " +
                    "(it did not start a new Android Auto session over USB)"

        /** Events that only mean something on a wireless session; ignored on USB. */
        val WIRELESS_ONLY = setOf(
            "WIFI_OFF",
            "P2P_OWNED_BY_OTHER",
            "WIFI_DIRECT_GROUP_FAILED",
            "DFS_CHANNEL", "BSSID_UNRESOLVED",
            "BLUETOOTH_UNAVAILABLE", "EXTERNAL_BLUETOOTH",
            "EXTERNAL_MODULE_UNAVAILABLE",
            "BT_CHANNEL_ACCEPTED", "CREDENTIALS_SENT", "POKE_ANSWERED_NO_ACCEPT", "QUICK_RECONNECT",
            "HANDSHAKE_BACKOFF",
            "PHONE_WIFI_STATUS",
            "SETTLE_TIMEOUT", "LINK_READ_TIMEOUT", "BOOT_LOOP_PAUSE",
        )
    }
}
