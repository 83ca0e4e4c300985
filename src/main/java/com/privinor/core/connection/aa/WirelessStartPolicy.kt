package com.privinor.core.connection.aa

object WirelessStartPolicy {
    /**
     * Decide what a start does, given the running engine's state.
     *
     * @param serviceRunning the service's engine is running
     * @param busy a phone has the link up
     * @param wedged the engine is stuck and must be restarted
     * @param armedWith the config armed on the running engine, null before its first arming
     * @param current the config this start would apply
     */
    @Suppress("LongParameterList")
    fun decide(
        serviceRunning: Boolean,
        busy: Boolean,
        wedged: Boolean,
        armedWith: WirelessConfig?,
        current: WirelessConfig,
    ): WirelessStartDecision {
        return when {
            !serviceRunning -> WirelessStartDecision.START

            // Busy is checked before wedged, so an engine with a link up is never restarted here.
            busy -> WirelessStartDecision.ALREADY_ACTIVE

            // Checked before comparing configs: a wedged engine is restarted, not re-armed.
            wedged -> WirelessStartDecision.RESTART

            // Data-class equality: any changed field, or a null armedWith before first arming,
            // gives REARM.
            armedWith != current -> WirelessStartDecision.REARM

            else -> WirelessStartDecision.ARM
        }
    }
}
