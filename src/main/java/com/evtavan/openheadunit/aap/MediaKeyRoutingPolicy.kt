package com.evtavan.openheadunit.aap

/**
 * Decides whether a head-unit media/transport key press should also be forwarded to the phone
 * as an AA-protocol key.
 *
 * [Mode.AUTO] routes to exactly one backend: when the head unit reports an active BT media link
 * it suppresses the AA-protocol forward; otherwise it forwards. See [shouldForward].
 */
object MediaKeyRoutingPolicy {

    /** Forward policy, mapped from its stored int via [Companion.fromInt]. */
    enum class Mode(val value: Int) {
        /**
         * These ints are the stored values that fromInt looks up, so renumbering changes what
         * saved settings mean.
         */
        ALWAYS(0), // forward every media key to the phone
        AUTO(1),   // forward unless a BT media link is active
        NEVER(2);  // never forward

        companion object {
            private val map = entries.associateBy(Mode::value)
            /**
             * Unknown or stale stored values fall back to ALWAYS, so the phone keeps receiving
             * media keys.
             */
            fun fromInt(value: Int): Mode = map[value] ?: ALWAYS
        }
    }

    /**
     * @param isMediaKey true for media keys only; other keys always forward.
     * @param btMediaLinkActive the head unit's detected "BT media link is active" signal,
     *   or `null` when undetected. Anything other than `true` counts as no detected link; under
     *   [Mode.AUTO] an undetected link is treated as "link absent" so the phone still gets keys.
     */
    fun shouldForward(mode: Mode, isMediaKey: Boolean, btMediaLinkActive: Boolean?): Boolean {
        if (!isMediaKey) return true
        return when (mode) {
            Mode.ALWAYS -> true
            Mode.NEVER -> false
            // Both null and false forward, and only a confirmed true suppresses the forward.
            Mode.AUTO -> btMediaLinkActive != true
        }
    }
}
