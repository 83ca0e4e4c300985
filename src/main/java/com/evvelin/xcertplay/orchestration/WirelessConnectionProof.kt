/*
 * Tracks one connection attempt, keyed by a generation number, and fires a one-shot confirmation
 * callback once the current session is both authenticated and has rendered. begin stores the
 * callback. activate, authenticated, rendered and end are ignored unless their generation matches,
 * and rendered and end also need the same session instance. All public methods synchronize on this
 * object.
 */
package com.evvelin.xcertplay.orchestration

class WirelessConnectionProof<S : Any> {
  private var generation = -1
  private var session: S? = null
  private var authenticated = false
  private var rendered = false
  private var confirmation: (() -> Unit)? = null

  @Synchronized
  fun begin(generation: Int, confirmation: () -> Unit) {
    clear()
    this.generation = generation
    this.confirmation = confirmation
  }

  @Synchronized
  fun activate(generation: Int, session: S) {
    // Re-activating the same instance returns early, so its authenticated and rendered flags
    // survive.
    if (this.generation != generation || this.session === session) return
    this.session = session
    authenticated = false
    rendered = false
  }

  @Synchronized
  fun authenticated(generation: Int) {
    // Checks only that some session is active, not which instance.
    if (this.generation != generation || session == null) return
    authenticated = true
    confirmIfReady()
  }

  @Synchronized
  fun rendered(generation: Int, session: S) {
    if (this.generation != generation || this.session !== session) return
    rendered = true
    confirmIfReady()
  }

  @Synchronized
  fun hasActiveSession(generation: Int): Boolean =
      this.generation == generation && session != null

  @Synchronized
  fun hasRenderedFrame(generation: Int): Boolean =
      this.generation == generation && session != null && rendered

  @Synchronized
  fun end(generation: Int, session: S) {
    if (this.generation != generation || this.session !== session) return
    this.session = null
    authenticated = false
    rendered = false
  }

  @Synchronized
  fun clear() {
    generation = -1
    session = null
    authenticated = false
    rendered = false
    confirmation = null
  }

  private fun confirmIfReady() {
    if (!authenticated || !rendered) return
    // The callback is cleared before the call, so it runs at most once per begin, and it runs
    // while the monitor is held.
    val callback = confirmation ?: return
    confirmation = null
    callback()
  }
}
