package com.privinor.core.connection

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Remembers whether the phone was playing when a session ended and, after the next session shows its first picture, asks for playback to resume. */

class ResumeMusic(
  private val prefs: SharedPreferences,
  private val key: String,
) {
  private val main: Handler by lazy { Handler(Looper.getMainLooper()) }
  private var generation = 0
  private var armed = false
  private var lastReport: Boolean? = null
  private var settled = false

  /** The state is only touched under the instance lock. */

  @Synchronized
  fun onPhonePlaying(playing: Boolean) {
    lastReport = playing
    // Playing settles the state; once settled, every report is saved.
    if (playing) settled = true
    // Before the state settles, a false report is only kept in lastReport and never saved.
    if (settled) save(playing)
  }

  @Synchronized
  fun onSessionShown(enabled: Boolean): Int {
    // Arms only if the saved flag says the phone was playing and no playing report has settled
    // this session yet.
    armed = enabled && !settled && prefs.getBoolean(key, false)
    // Each new generation invalidates tokens from earlier sessions. For example, a check(3) that
    // runs after generation moved to 4 returns false.
    generation++
    return generation
  }

  @Synchronized
  fun onSessionEnded() {
    generation++
    lastReport = null
    settled = false
    // Disarm until the next session is shown.
    armed = false
  }

  /** True at most once per token, when the session was armed and nothing settled the state before. */
  @Synchronized
  fun check(token: Int): Boolean {
    if (token != generation) return false
    // A playing report that arrives before the check has already settled the state, which cancels
    // the press.
    val press = armed && !settled
    armed = false
    if (!settled) {
      settled = true
      // No press: remember the last known playback state (false if none).
      if (!press) save(lastReport ?: false)
    }
    return press
  }

  private fun save(playing: Boolean) {
    // Writes only when the value changes.
    if (prefs.getBoolean(key, false) != playing) prefs.edit().putBoolean(key, playing).apply()
  }

  /**
   * Arms the resume for a new session and, [RESUME_DELAY_MS] later, calls [press]
   * if [check] still allows it for that session.
   */
  fun scheduleAfterFirstPicture(
    enabled: Boolean,
    press: () -> Boolean,
    tag: String,
  ) {
    val token = onSessionShown(enabled)
    main.postDelayed({
      if (check(token)) {
        Log.i(tag, "resume music: the phone was playing when the last session ended; play sent=${press()}")
      }
    }, RESUME_DELAY_MS)
  }

  companion object {
    /** Delay after the first picture before the resume check runs. */
    const val RESUME_DELAY_MS = 5_000L
  }
}
