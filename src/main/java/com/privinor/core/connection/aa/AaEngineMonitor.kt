package com.privinor.core.connection.aa

/**
 * The policy's live, in-process view of the engine: the wireless config it has armed, plus whether a
 * live P2P group was reported as owned by another party.
 */
class AaEngineMonitor {

    /** The wireless session config this engine armed; null when none is armed. */
    @Volatile
    var armedWith: WirelessConfig? = null
        /**
         * Only armed and reset write these fields, so a new arm or a reset always clears the
         * ownership flag as well.
         */
        private set

    /** A P2P_OWNED_BY_OTHER event was seen since the last arm or reset. */
    @Volatile
    var p2pOwnedByOther = false
        private set

    /** Fed with engine event kinds. */
    fun onEngineEvent(kind: String) {
        // Only this exact kind sets the flag. Nothing here clears it except armed and reset.
        if (kind == "P2P_OWNED_BY_OTHER") p2pOwnedByOther = true
    }

    /** Called when the engine arms a wireless session. */
    fun armed(config: WirelessConfig) {
        armedWith = config
        p2pOwnedByOther = false
    }

    /** Called when a session ends. */
    fun reset() {
        armedWith = null
        p2pOwnedByOther = false
    }

    /**
     * Shared because the receiver builds a new handler for every command.
     */
    companion object {
        /** Process-wide instance shared by commands. */
        val shared = AaEngineMonitor()
    }
}
