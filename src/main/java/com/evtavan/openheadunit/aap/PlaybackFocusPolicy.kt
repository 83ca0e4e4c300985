package com.evtavan.openheadunit.aap

/**
 * Decides whether the head unit should acquire system audio focus for media playback.
 *
 * In [Mode.AUTO] focus is not acquired while a phone-to-car Bluetooth media link is active,
 * and transient acquisition stops once the self-defeating latch is set.
 */
object PlaybackFocusPolicy {

    /**
     * fromInt decodes these numbers, so renumbering a mode changes what existing stored values map
     * to.
     */
    enum class Mode(val value: Int) {
        AUTO(0),          // acquire unless a phone-to-car BT media link is active
        ALWAYS(1),        // always acquire
        NEVER(2);         // never acquire

        companion object {
            private val map = entries.associateBy(Mode::value)
            /**
             * Unknown values fall back to AUTO instead of throwing.
             */
            fun fromInt(value: Int): Mode = map[value] ?: AUTO
        }
    }

    /** Limit for self-defeating focus acquisitions. */
    const val SELF_DEFEATING_LIMIT = 2
    /** An acquisition younger than this counts as self-defeating ([countsAsSelfDefeating]). */
    const val SELF_DEFEATING_WINDOW_MS = 5_000L

    /**
     * Whether media playback should acquire audio focus.
     *
     * Never when static focus is used, the audio sink is off, the channel is not an audio
     * channel or the mode is NEVER; in AUTO not while a phone-to-car BT media link is active
     * or the self-defeating latch is set.
     */
    fun shouldAcquire(
        mode: Mode,
        staticAudioFocus: Boolean,
        audioSinkEnabled: Boolean,
        isAudioChannel: Boolean,
        btMediaLinkActive: Boolean,
        selfDefeatingLatched: Boolean
    ): Boolean {
        // These gates override every mode, so even ALWAYS does not acquire under static focus;
        // that case belongs to shouldAcquirePermanent.
        if (staticAudioFocus || !audioSinkEnabled || !isAudioChannel) return false
        return when (mode) {
            Mode.NEVER -> false
            Mode.ALWAYS -> true
            // Either an active BT media link or the self-defeating latch blocks acquisition in
            // AUTO; ALWAYS ignores both.
            Mode.AUTO -> !btMediaLinkActive && !selfDefeatingLatched
        }
    }

    /**
     * Whether permanent audio focus should be held under static focus. NEVER excludes it;
     * AUTO only while no phone-to-car BT media link is active.
     */
    fun shouldAcquirePermanent(
        mode: Mode,
        staticAudioFocus: Boolean,
        audioSinkEnabled: Boolean,
        btMediaLinkActive: Boolean
    ): Boolean {
        // This is the mirror of shouldAcquire: it applies only under static focus and does not
        // consult the self-defeating latch.
        if (!staticAudioFocus || !audioSinkEnabled) return false
        return when (mode) {
            Mode.NEVER -> false
            Mode.ALWAYS -> true
            Mode.AUTO -> !btMediaLinkActive
        }
    }

    /**
     * Whether an acquisition counts toward [SELF_DEFEATING_LIMIT]: only on a media channel and
     * when [msSinceAcquire] lies within [SELF_DEFEATING_WINDOW_MS].
     */
    fun countsAsSelfDefeating(isMediaChannel: Boolean, msSinceAcquire: Long): Boolean =
        isMediaChannel && msSinceAcquire in 0 until SELF_DEFEATING_WINDOW_MS

    /**
     * Whether the configured static focus is used. On J8 units it is not used in [Mode.AUTO].
     */
    fun useStaticFocus(configured: Boolean, isJ8: Boolean, mode: Mode): Boolean =
        configured && (!isJ8 || mode != Mode.AUTO)

    /**
     * Whether AUTO state should be reset after the Bluetooth media link went from active to
     * inactive.
     */
    fun shouldResetAfterBluetoothMediaDisconnect(
        mode: Mode,
        previouslyActive: Boolean,
        currentlyActive: Boolean
    ): Boolean = mode == Mode.AUTO && previouslyActive && !currentlyActive
}
