package com.evtavan.openheadunit.connection

/**
 * What, if anything, to do about this unit's screen while a phone is joining it.
 *
 * Every join that finds the screen off has it lit. Once more than one join has been
 * refused with the screen held, the screen is ruled out as the cause and left alone.
 */
object JoinScreenWakePolicy {

    /** How long a join keeps the screen lit at most. */
    const val HOLD_MS = 45_000L

    enum class Hold {
        /** The screen was off and is lit for the join. */
        WAKE,

        /** The screen was already lit and is kept lit for the join. */
        KEEP_LIT,

        /** Nothing to do. */
        NONE,

        /** More than one join was refused with the screen held, so the screen is left alone. */
        RULED_OUT,
    }

    /**
     * @param screenInteractive whether the screen is on now, null where the unit cannot say,
     *   in which case nothing is done.
     * @param refusalsInARow joins the phone has lost while the screen was held for it.
     */
    fun hold(screenInteractive: Boolean?, refusalsInARow: Int): Hold = when {
        // Checked first, so from two refusals on the screen state is ignored, even when unknown. A
        // single refusal still holds the screen.
        refusalsInARow > 1 -> Hold.RULED_OUT
        screenInteractive == false -> Hold.WAKE
        screenInteractive == true -> Hold.KEEP_LIT
        else -> Hold.NONE
    }
}
