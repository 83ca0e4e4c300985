/*
 * Zero-argument function object that forwards each call to the receiver's retry action.
 */
package com.privinor.app.ui.setup

private class PairActionsRetry(private val receiver: SetupActions) : () -> Unit {
  override fun invoke() = receiver.retry()
}
