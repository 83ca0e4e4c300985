/*
 * Lifecycle resume/pause effect result whose pause-or-dispose step does nothing; it only holds the
 * scope passed in.
 */
package com.privinor.app.ui.setup

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class OnPauseOrDisposeResult(
  private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
  override fun runPauseOrOnDisposeEffect() {
    // nothing to undo on pause or dispose
  }
}
