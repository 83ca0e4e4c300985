package com.evvelin.xcertplay

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference

// Tracks the live CarPlay hosts and pending teardowns; stopSession() funnels through here so the
// background session, each host and any running teardown are ended in turn.
object HostSessions {
    interface Host {
        val ended: Boolean

        /** Ends the session and calls [done] once it has finished. */
        fun end(done: () -> Unit)

        /**
         * Applies an interface-size change to the live session. Returns whether a live session
         * acted on it.
         */
        fun setInterfaceSizeLive(widthMm: Int): Boolean = false

        /** Retries the connection in place. Returns whether a retry was started. */
        fun retryNow(): Boolean
    }

    /**
     * Caps the stop loop, for example when a host's end() never marks it ended.
     */
    private const val MAX_ROUNDS = 8

    private val main = Handler(Looper.getMainLooper())
    private val hosts = ArrayList<WeakReference<Host>>()
    private var teardowns = 0
    private val stopWaiters = ArrayList<() -> Unit>()
    private val teardownWaiters = ArrayList<() -> Unit>()
    private var rounds = 0
    private var stopping = false
    private var open = false

    // Drops collected and ended hosts, then returns the remaining ones.
    private fun liveHosts(): List<Host> {
        // "!= false" also matches collected references, whose get() is null.
        hosts.removeAll { it.get()?.ended != false }
        return hosts.mapNotNull { it.get() }
    }

    fun hasSession(): Boolean =
        liveHosts().isNotEmpty() ||
            CarPlayBackgroundSession.hasSession() ||
            teardowns > 0

    fun opened(host: Host) {
        hosts.removeAll { it.get()?.ended != false }
        // Identity check, so the same host is never listed twice.
        if (hosts.none { it.get() === host }) {
            hosts.add(WeakReference(host))
        }
        // Arms publishIfClosed(), so Closed is published once per open period.
        open = true
    }

    fun closed(host: Host) {
        hosts.removeAll { it.get() == null || it.get() === host }
        publishIfClosed()
    }

    fun teardownStarted() {
        teardowns++
    }

    fun teardownFinished() {
        // Clamped so an unmatched finish cannot push the count below zero.
        teardowns = (teardowns - 1).coerceAtLeast(0)
        if (teardowns == 0) {
            // Copied and cleared first, because a waiter can post a step that adds a new waiter.
            val waiters = teardownWaiters.toList()
            teardownWaiters.clear()
            waiters.forEach { it() }
        }
        publishIfClosed()
    }

    fun stop(completion: () -> Unit) {
        // A stop() during a running stop only joins the waiters. They all run when that pass ends.
        stopWaiters.add(completion)
        if (stopping) return
        stopping = true
        rounds = 0
        step()
    }

    /** Asks the most recently opened live host to retry. */
    fun retryNow(): Boolean = liveHosts().lastOrNull()?.retryNow() == true

    /** Reaches the most recently opened live host. */
    fun setInterfaceSizeLive(widthMm: Int): Boolean =
        liveHosts().lastOrNull()?.setInterfaceSizeLive(widthMm) == true

    private fun step() {
        // Past the cap the loop ends anyway: waiters still run, though sessions may remain.
        if (++rounds > MAX_ROUNDS) {
            Log.w(
                "CarLink-CarPlayHost",
                "stopSession gave up after $MAX_ROUNDS rounds; background=${CarPlayBackgroundSession.hasSession()} " +
                    "hosts=${liveHosts().size} teardowns=$teardowns",
            )
        } else if (CarPlayBackgroundSession.hasSession()) {
            // Order: background session, then hosts one at a time, then pending teardowns. Each
            // completion posts the next round instead of recursing.
            CarPlayBackgroundSession.stop { main.post(::step) }
            return
        } else if (liveHosts().isNotEmpty()) {
            liveHosts().first().end { main.post(::step) }
            return
        } else if (teardowns > 0) {
            teardownWaiters.add { main.post(::step) }
            return
        }
        stopping = false
        val waiters = stopWaiters.toList()
        stopWaiters.clear()
        // Closed is published before the completions run.
        publishIfClosed()
        waiters.forEach { it() }
    }

    // Publishes Closed once, when the last session is gone.
    private fun publishIfClosed() {
        if (open && !hasSession()) {
            open = false
            CarPlayHostIntegration.publishHostState(CarPlayHostIntegration.HostState.Closed)
        }
    }
}
