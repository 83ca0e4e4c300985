package com.privinor.core.connection

import com.privinor.core.core.Engine

/** One projection engine as the session manager drives it. */
interface EngineAdapter {
    val engine: Engine

    /** Whether the engine holds a session, including one left from an earlier run. */
    fun hasSession(): Boolean

    fun start(plan: SessionPlan, listener: (AdapterEvent) -> Unit)

    fun stop(onStopped: () -> Unit)

    /** Stops, keeping the wireless network up when the engine can. */
    fun stop(keepWirelessNetwork: Boolean, onStopped: () -> Unit) = stop(onStopped)

    /** Applies one recovery step; false when the engine has none for it. */
    fun recover(action: RecoveryAction): Boolean = false

    /** Tells whether a session found at start is still projecting; engines that cannot tell answer false. */
    fun whenOrphanKnown(decide: (isLive: Boolean) -> Unit) = decide(false)
}
