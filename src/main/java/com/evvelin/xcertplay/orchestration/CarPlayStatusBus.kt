package com.evvelin.xcertplay.orchestration

import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-process observation of the live CarPlay connection status. A late
 * registration receives the current status immediately. Safe to call from any
 * thread.
 */
object CarPlayStatusBus {
    @Volatile var current: CarPlayStatus? = null
        private set

    private val listeners = CopyOnWriteArrayList<(CarPlayStatus?) -> Unit>()

    fun addListener(listener: (CarPlayStatus?) -> Unit) {
        // Registering before delivering `current` means a publish racing this call still reaches
        // the listener, which may then see a status twice.
        listeners.add(listener)
        // Deliver the current state on the caller's thread.
        listener(current)
    }

    fun removeListener(listener: (CarPlayStatus?) -> Unit) {
        listeners.remove(listener)
    }

    internal fun publish(status: CarPlayStatus?) {
        current = status
        // Runs every listener on the publisher's thread, over a snapshot, so a listener may add or
        // remove listeners during delivery.
        for (l in listeners) l(status)
    }
}
