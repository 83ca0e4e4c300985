package com.evvelin.xcertplay

import java.lang.ref.WeakReference

/**
 * Remembers which session object a reconnect was marked for.
 */
object PendingReconnect {

    // Held weakly so the marked session can still be collected; compared with `===`.
    private var session: WeakReference<Any> = WeakReference(null)

    /**
     * A new mark replaces any earlier one, so only one session is remembered at a time.
     */
    fun mark(session: Any) {
        this.session = WeakReference(session)
    }

    /**
     * True only while [current] is the live session a mark was stored for. A
     * mark for another instance, or an absent live session, is left untouched.
     */
    fun isPending(current: Any?): Boolean = current != null && current === session.get()

    /**
     * After this, isPending is false for every session.
     */
    fun clear() {
        session = WeakReference(null)
    }
}
