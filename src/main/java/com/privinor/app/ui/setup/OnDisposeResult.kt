/*
 * Disposable-effect result that closes the held pairing session when the Compose effect is
 * disposed.
 */
package com.privinor.app.ui.setup

import androidx.compose.runtime.DisposableEffectResult

import com.privinor.core.connection.PairingSession

private class OnDisposeResult(private val pairing: PairingSession) : DisposableEffectResult {
  override fun dispose() = pairing.close()
}
