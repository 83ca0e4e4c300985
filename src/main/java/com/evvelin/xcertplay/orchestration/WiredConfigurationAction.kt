package com.evvelin.xcertplay.orchestration

/**
 * choose() is order-sensitive. The first branch must stay ahead of the plain CarPlay-mode reuse.
 */
enum class WiredConfigurationAction(val diagnostic: String) {
    USE("reuse-descriptors"),
    USE_WITHOUT_APPLE_ETHERNET("reuse-without-apple-ethernet"),
    REQUEST_TRANSITION("request-transition"),
    REJECT("reject-missing-configuration");

    companion object {
        fun choose(
            found: Boolean,
            carPlayMode: Boolean,
            transitionsTried: Int,
            maximumTransitions: Int,
            sessionAlreadyStarted: Boolean = false,
            reuseRemembered: Boolean = false,
        ): WiredConfigurationAction =
            when {
                // descriptors are in CarPlay mode, but a session already started on this device and
                // reuse is not remembered: ask for one fresh transition before reusing them.
                found && carPlayMode && sessionAlreadyStarted && transitionsTried == 0 && !reuseRemembered ->
                    REQUEST_TRANSITION
                // Reached on a first CarPlay-mode attach, after one transition was tried, or when
                // reuse is remembered.
                found && carPlayMode -> USE
                // already transitioned this attach and the iPhone still will not confirm
                // Apple CarPlay.
                found && transitionsTried > 0 -> USE_WITHOUT_APPLE_ETHERNET
                // Not found, or found outside CarPlay mode with no transition tried. Not found
                // with no transitions left ends in REJECT.
                transitionsTried < maximumTransitions -> REQUEST_TRANSITION
                else -> REJECT
            }

        /**
         * True when descriptors exist but are outside CarPlay mode, or a session already started
         * on this device.
         */
        fun fallbackAfterRejection(
            found: Boolean,
            carPlayMode: Boolean,
            sessionAlreadyStarted: Boolean = false,
        ): Boolean = found && (!carPlayMode || sessionAlreadyStarted)
    }
}
