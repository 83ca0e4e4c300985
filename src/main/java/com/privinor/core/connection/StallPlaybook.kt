package com.privinor.core.connection

import com.privinor.core.core.Engine
import com.privinor.core.core.Transport

/**
 * The graded failure playbook. A stall names WHERE it stopped, and recovery starts at that
 * stage's own cheap retry.
 */
object StallPlaybook {

    /**
     * @param engine      ---- the phone that stalled
     * @param transport   ---- what was actually being tried
     * @param stage       ---- where the watchdog caught it; null when nothing ever became visible
     * @param retryJ8Picture ---- on a wireless link stuck starting the picture, retry the step three
     *   times before giving up instead of moving to another connection
     */
    fun actions(
        engine: Engine,
        transport: Transport,
        stage: ProgressStage?,
        retryJ8Picture: Boolean = false,
    ): List<RecoveryAction> {
        // Every transport other than USB takes the wireless tables below.
        val usb = transport == Transport.USB
        return when (stage) {
            // Nothing ever became visible: on USB only a replug is left.
            null -> if (usb) {
                listOf(RecoveryAction.ASK_REPLUG)
            } else {
                // Wireless with nothing visible: try another path once, then stop.
                listOf(RecoveryAction.NEXT_PATH, RecoveryAction.GIVE_UP)
            }
            // Wake the phone; on USB Android Auto the USB link is switched again between the wakes.
            ProgressStage.WAITING_FOR_PHONE, ProgressStage.PHONE_NOT_ANSWERING ->
                if (usb && engine == Engine.ANDROID_AUTO) {
                    // USB Android Auto tries a wake, a USB link switch and a second wake, then
                    // asks for a replug. That is four steps of budget.
                    listOf(RecoveryAction.NUDGE, RecoveryAction.RESWITCH_USB, RecoveryAction.NUDGE, RecoveryAction.ASK_REPLUG)
                } else if (usb) {
                    listOf(RecoveryAction.NUDGE, RecoveryAction.NUDGE, RecoveryAction.NUDGE, RecoveryAction.ASK_REPLUG)
                } else {
                    listOf(RecoveryAction.NUDGE, RecoveryAction.NUDGE, RecoveryAction.GIVE_UP)
                }
            ProgressStage.HANDSHAKE ->
                if (usb && engine == Engine.ANDROID_AUTO) {
                    listOf(RecoveryAction.NUDGE, RecoveryAction.RESWITCH_USB, RecoveryAction.ASK_REPLUG)
                } else if (usb) {
                    listOf(RecoveryAction.NUDGE, RecoveryAction.RETRY_STEP, RecoveryAction.ASK_REPLUG)
                } else {
                    // Wireless handshake: retry the step once, then another path, then stop.
                    listOf(RecoveryAction.RETRY_STEP, RecoveryAction.NEXT_PATH, RecoveryAction.GIVE_UP)
                }
            // USB rarely lands here, and a replug is its only entry.
            ProgressStage.JOINING_WIFI ->
                if (usb) listOf(RecoveryAction.ASK_REPLUG)
                else listOf(RecoveryAction.RESET_WIFI_DIRECT, RecoveryAction.NEXT_PATH, RecoveryAction.GIVE_UP)
            // The link existed and the picture never came.
            ProgressStage.STARTING_PROJECTION ->
                if (usb) listOf(RecoveryAction.RETRY_STEP, RecoveryAction.ASK_REPLUG)
                else if (retryJ8Picture) List(3) { RecoveryAction.RETRY_STEP } + RecoveryAction.GIVE_UP
                else listOf(RecoveryAction.RETRY_STEP, RecoveryAction.NEXT_PATH, RecoveryAction.GIVE_UP)
        }
    }

    /**
     * The next recovery action for one stall, with the budget cursor advanced. NEXT_PATH entries
     * are skipped when there is no other path; past the end of the table is GIVE_UP.
     */
    fun next(actions: List<RecoveryAction>, used: Int, hasNextPath: Boolean): Pair<RecoveryAction, Int> {
        // used is the cursor returned by the previous call and starts at 0.
        var i = used
        // Example: [RETRY_STEP, NEXT_PATH, GIVE_UP] with used=1 and no other path moves i to 2, so
        // the result is GIVE_UP with cursor 3. Past the end the result stays GIVE_UP while the
        // cursor keeps growing.
        while (i < actions.size && actions[i] == RecoveryAction.NEXT_PATH && !hasNextPath) i++
        return (actions.getOrNull(i) ?: RecoveryAction.GIVE_UP) to i + 1
    }

    /**
     * The reason to name on the GIVE_UP screen, with a sentence that stands alone ("no picture
     * after 12 s").
     */
    fun failure(
        engine: Engine,
        transport: Transport,
        stage: ProgressStage?,
        waitedMillis: Long,
    ): Pair<FailureReason, String> {
        // Integer division truncates, so 12 999 ms reads as 12 s.
        val s = waitedMillis / 1000
        // Only CarPlay is worded as an iPhone. Android Auto falls back to "phone".
        val phone = if (engine == Engine.CARPLAY) "iPhone" else "phone"
        return when (stage) {
            // With no stage the reason depends only on the transport.
            null ->
                (if (transport == Transport.USB) FailureReason.USB else FailureReason.PHONE_DID_NOT_ANSWER) to
                    "no picture after $s s"
            ProgressStage.WAITING_FOR_PHONE, ProgressStage.PHONE_NOT_ANSWERING ->
                if (transport == Transport.USB)
                    FailureReason.USB to "the $phone did not answer over USB in $s s: unlock it and accept the prompt, or unplug it and plug it in again"
                else
                    FailureReason.PHONE_DID_NOT_ANSWER to "the $phone did not answer in $s s: unlock it and check that its Bluetooth is on"
            ProgressStage.HANDSHAKE ->
                if (transport == Transport.USB)
                    FailureReason.USB to "the $phone stopped answering during the handshake ($s s)"
                else
                    FailureReason.BLUETOOTH to "the $phone stopped answering during the handshake ($s s)"
            // Joining Wi-Fi gives the same reason whatever the transport.
            ProgressStage.JOINING_WIFI ->
                FailureReason.PHONE_NEVER_REACHED_CAR to "the $phone did not connect over the car's Wi-Fi in $s s"
            // No picture after connecting is always reported as a weak link, on USB as well.
            ProgressStage.STARTING_PROJECTION ->
                FailureReason.LINK_TOO_WEAK to "no picture ${s} s after the $phone connected"
        }
    }

    /** True for the stages before any network link exists. */
    fun beforeNetwork(stage: ProgressStage?): Boolean =
        stage == ProgressStage.WAITING_FOR_PHONE || stage == ProgressStage.PHONE_NOT_ANSWERING ||
            stage == ProgressStage.HANDSHAKE

    /** The stage named for the stall screen. */
    fun phaseName(stage: ProgressStage?): String = when (stage) {
        null -> "Connecting"
        ProgressStage.WAITING_FOR_PHONE, ProgressStage.PHONE_NOT_ANSWERING -> "Reaching the phone"
        ProgressStage.HANDSHAKE -> "The handshake"
        ProgressStage.JOINING_WIFI -> "Linking over Wi-Fi"
        ProgressStage.STARTING_PROJECTION -> "Starting the picture"
    }

    /** The line the reconnecting header shows while a budget is draining. */
    fun actionText(action: RecoveryAction): String = when (action) {
        RecoveryAction.NUDGE -> "waking the phone again"
        RecoveryAction.RESWITCH_USB -> "restarting the phone's USB link"
        RecoveryAction.RETRY_STEP -> "trying again"
        RecoveryAction.RESET_WIFI_DIRECT -> "trying again with a fresh Wi-Fi Direct link"
        RecoveryAction.NEXT_PATH -> "trying another connection"
        RecoveryAction.ASK_REPLUG -> "unplug the phone and plug it in again"
        RecoveryAction.GIVE_UP -> "stopping"
    }
}
