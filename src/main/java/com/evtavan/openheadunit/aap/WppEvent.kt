package com.evtavan.openheadunit.aap

/**
 * Events the wireless-projection-protocol session consumes. Pure data.
 */
sealed class WppEvent {
    /** The current data path is alive (settle start). */
    object SocketReady : WppEvent()

    /** The current data path died during settle — implicit re-offer. */
    object PeerClosed : WppEvent()

    /** Explicit re-offer request. */
    object Reoffer : WppEvent()

    /** Session ended. */
    object SessionEnded : WppEvent()

    /** Current mechanism settle window expired. */
    object SettleTimeout : WppEvent()

    /** Stage timeout. */
    object StageTimeout : WppEvent()

    /** TCP session came up. */
    object TcpSessionUp : WppEvent()

    /**
     * A negotiation frame arrived from the phone. [status] is an opaque raw
     * status value when [type] carries one, and null otherwise.
     */
    data class MessageReceived(val type: Int, val status: Int? = null) : WppEvent()

    /** Phone credentials arrived. */
    object CredentialsReady : WppEvent()

    /** Credentials are unavailable. */
    object CredentialsUnavailable : WppEvent()
}
