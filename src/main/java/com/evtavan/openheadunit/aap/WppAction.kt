package com.evtavan.openheadunit.aap

/**
 * Actions the wireless-projection-protocol session emits for its host to
 * execute. Pure data — see [WppEvent] for the inbound half of the contract.
 */
sealed class WppAction {
    /** Extend the current mechanism's settle window rather than completing. */
    object ExtendSettle : WppAction()

    /**
     * Discard in-flight per-session handshake state and resume the
     * supervisor-loop poke immediately.
     */
    object ResumePoke : WppAction()

    /** Send the `WifiStartRequest`. */
    object SendStartRequest : WppAction()

    /** Send the `WifiInfoResponse`. */
    object SendInfoResponse : WppAction()

    /** Reply to a ping with the matching response. */
    object SendPingResponse : WppAction()

    /** Send this session's version request. */
    object SendVersionRequest : WppAction()

    /**
     * Complete the settle window for the current mechanism. [peerClosed]
     * tells whether the peer closed the data path.
     */
    data class Release(val peerClosed: Boolean) : WppAction()

    /**
     * The stage failed. When [wifiJoinFailed] is true the failure is a
     * Wi-Fi join problem rather than a handshake silence.
     */
    data class Fail(
        val reason: String,
        val phoneWasSilent: Boolean,
        val wifiJoinFailed: Boolean = false,
    ) : WppAction()

    /** Complete the active mechanism's settle window successfully. */
    object CompleteSuccess : WppAction()
}
