package com.evtavan.openheadunit.decoder

/** Decides when the active codec may be moved to a freshly available render surface. */
object SurfaceSwapPolicy {
    /**
     * Every condition must hold; any single false input blocks the swap.
     */
    fun canSwap(
        hasHardwareCodec: Boolean,
        running: Boolean,
        softwareHevc: Boolean,
        permanentlyFailed: Boolean,
        restartPending: Boolean,
        newSurfaceValid: Boolean,
    ): Boolean = hasHardwareCodec &&
        running &&
        !softwareHevc &&
        !permanentlyFailed &&
        !restartPending &&
        newSurfaceValid
}
