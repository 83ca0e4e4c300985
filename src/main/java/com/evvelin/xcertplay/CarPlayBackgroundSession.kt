package com.evvelin.xcertplay

import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.CarPlayStatus

object CarPlayBackgroundSession {
    data class Snapshot(
        val controller: CarPlayController,
        val sink: AndroidMediaSink,
        val width: Int,
        val height: Int,
        val display: CarPlaySessionDisplay,
    )
    private var controller: CarPlayController? = null
    private var sink: AndroidMediaSink? = null
    private var width: Int = 0
    private var height: Int = 0
    private var display: CarPlaySessionDisplay? = null
    private var stopAction: ((() -> Unit) -> Unit)? = null
    private var stopping: Boolean = false
    private val stopWaiters = ArrayList<() -> Unit>()
    private var owner: Any? = null
    @Volatile
    var active: Boolean = false

    @Volatile
    var callPopupReady: Boolean = false

    /**
     * Latest hotspot credentials reported during the current CarPlay session;
     * reset when a new controller is stored or the session is cleared.
     */
    @Volatile
    var hotspotReady: CarPlayStatus.HotspotReady? = null

    @Synchronized
    fun isOwner(candidate: Any): Boolean = owner === candidate

    /**
     * Stays true while a stop is running, even after clear has dropped the stop action.
     */
    @Synchronized
    fun hasSession(): Boolean = stopAction != null || stopping

    /**
     * Stops the current session through its stop action and calls [completion]
     * once it has finished. Calls made while a stop is running wait for that
     * stop; without a session [completion] runs at once.
     */
    fun stop(completion: () -> Unit = {}) {
        // The stop action runs outside the lock, so other callers can queue while it is still
        // running.
        val action = synchronized(this) {
            // While a stop is running, later callers only queue their completion, and no second
            // stop action starts.
            if (stopping) {
                stopWaiters.add(completion)
                return
            }
            val current = stopAction
            if (current != null) {
                stopping = true
                stopWaiters.add(completion)
            }
            current
        }
        if (action == null) {
            completion()
            return
        }
        action {
            // Waiters are copied and cleared under the lock, then called outside it. A stop() made
            // from a waiter starts a new round instead of joining this one.
            val callbacks = synchronized(this) {
                stopping = false
                stopWaiters.toList().also { stopWaiters.clear() }
            }
            callbacks.forEach { it() }
        }
    }

    @Synchronized
    fun snapshot(): Snapshot? {
        // There is no snapshot unless controller, sink and display are all set.
        val c = controller ?: return null
        val s = sink ?: return null
        val d = display ?: return null
        return Snapshot(c, s, width, height, d)
    }

    @Synchronized
    fun store(
        controller: CarPlayController,
        sink: AndroidMediaSink,
        width: Int,
        height: Int,
        owner: Any,
        display: CarPlaySessionDisplay,
        stop: (() -> Unit) -> Unit,
    ) {
        // A new controller starts a new session, so the call popup flag and
        // hotspot details of the previous one are dropped.
        if (this.controller !== controller) {
            callPopupReady = false
            hotspotReady = null
        }
        stopAction = stop
        this.owner = owner
        this.controller = controller
        this.sink = sink
        this.width = width
        this.height = height
        this.display = display
    }

    @Synchronized
    fun clear(expected: CarPlayController? = null, keepOwner: Boolean = false) {
        // A clear naming a controller that has since been replaced is ignored, so a late clear
        // cannot wipe a newer session.
        if (expected != null && controller !== expected) return
        controller = null
        sink = null
        // With keepOwner, stopAction and owner survive, so stop() and isOwner still work after the
        // media state is dropped.
        if (!keepOwner) {
            stopAction = null
            owner = null
        }
        active = false
        callPopupReady = false
        hotspotReady = null
        width = 0
        height = 0
        display = null
    }
}
