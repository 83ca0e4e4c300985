package com.evvelin.xcertplay.hud

internal object BydAmbientLampHold {
    const val HOLD_MILLIS = 2_500L
    const val RETRY_MILLIS = 2_000L

    data class State(
        val expected: BydAmbientLightPolicy.Snapshot,
        val outsideAtMillis: Long? = null,
    ) {
        val holding: Boolean
            get() = outsideAtMillis != null
    }

    data class Decision(
        val state: State,
        val write: Boolean,
    )

    /**
     * Decides whether the lamp settings may be written. An unexpected readback starts a hold;
     * once the readback is back to the expected or original value, writing resumes only after
     * [HOLD_MILLIS] have passed since the hold started.
     */
    fun beforeApply(
        state: State,
        current: BydAmbientLightPolicy.Snapshot,
        nowMillis: Long,
        original: BydAmbientLightPolicy.Snapshot? = null,
    ): Decision {
        val outsideAt = state.outsideAtMillis
        /**
         * The original value counts as settled only while a hold is active.
         */
        val settled = current == state.expected || (outsideAt != null && current == original)
        return when {
            // Every unsettled readback moves the start to now, so the hold runs from the latest
            // unexpected readback.
            !settled -> Decision(state.copy(outsideAtMillis = nowMillis), write = false)
            outsideAt == null -> Decision(state, write = true)
            // Example: hold started at 1000, so no write at 3000; writing resumes at 3500.
            nowMillis - outsideAt < HOLD_MILLIS -> Decision(state, write = false)
            else -> Decision(state.copy(outsideAtMillis = null), write = true)
        }
    }

    /**
     * The readback after a write becomes the new expected value and clears any hold.
     */
    fun written(readback: BydAmbientLightPolicy.Snapshot): State =
        State(expected = readback)
}
