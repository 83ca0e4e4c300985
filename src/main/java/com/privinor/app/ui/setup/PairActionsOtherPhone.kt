/*
 * Zero-argument function object that forwards each call to the receiver's otherPhone action.
 */
package com.privinor.app.ui.setup

private class PairActionsOtherPhone(private val receiver: SetupActions) : () -> Unit {
  override fun invoke() = receiver.otherPhone()
}
