/*
 * Limits retries of transient USB failures to a short streak within a time window.
 */
package com.evvelin.xcertplay.transport

internal class UsbTransientFailureBudget(
  private val maxConsecutive: Int = MAX_CONSECUTIVE,
  private val windowMillis: Long = WINDOW_MILLIS,
  private val nanoTime: () -> Long = { System.nanoTime() },
) {
  var consecutive: Int = 0
    private set

  private var firstNanos = 0L

  // Returns true while the streak stays within maxConsecutive failures and within the window timed
  // from its first failure. With the defaults, the fifth failure, or one 2 s after the first,
  // returns false until reset.
  fun recordFailure(): Boolean {
    val now = nanoTime()
    if (consecutive == 0) {
      firstNanos = now
    }
    consecutive++
    return consecutive <= maxConsecutive && now - firstNanos < windowMillis * 1_000_000L
  }

  fun reset() {
    consecutive = 0
  }

  companion object {
    const val MAX_CONSECUTIVE = 4
    const val WINDOW_MILLIS = 2_000L
  }
}
