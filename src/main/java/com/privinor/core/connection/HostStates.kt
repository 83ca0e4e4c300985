/*
 * Keeps a thread-safe list of host-state callbacks and calls them in the order they were added.
 */
package com.privinor.core.connection

import com.evvelin.xcertplay.CarPlayHostIntegration
import java.util.concurrent.CopyOnWriteArrayList

// Passes host state changes on to every registered listener.
object HostStates {
    private val listeners = CopyOnWriteArrayList<(CarPlayHostIntegration.HostState) -> Unit>()

    fun add(listener: (CarPlayHostIntegration.HostState) -> Unit) {
        // A listener instance added twice is only called once, and remove needs that same
        // instance.
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: (CarPlayHostIntegration.HostState) -> Unit) {
        listeners.remove(listener)
    }

    internal fun dispatch(state: CarPlayHostIntegration.HostState) {
        listeners.forEach { it(state) }
    }
}
