package com.evtavan.openheadunit.aap

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single-flight gate for the focus-cycle nudge.
 *
 * Only the caller that wins [tryClaim] issues a cycle; every other claim while the slot is held is
 * dropped until [release] frees it again.
 *
 * Compare-and-set makes exactly one caller win even if two claims race.
 */
class FocusCycleLever {
    private val held = AtomicBoolean(false)

    /**
     * Try to take the cycle slot. Returns true for exactly one caller per free->held transition;
     * that caller owns issuing the cycle and eventually calling [release]. Returns
     * false if a cycle is already in flight.
     */
    fun tryClaim(): Boolean = held.compareAndSet(false, true)

    /** Free the slot so the next claim may succeed again. */
    fun release() {
        // Clears the slot unconditionally, whoever calls it, and letting the next tryClaim win.
        held.set(false)
    }

    /** Whether a focus-cycle is currently in flight. */
    fun isHeld(): Boolean = held.get()
}
