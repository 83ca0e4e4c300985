/*
 * Zero-argument function object that forwards each call to the receiver's turnOnBluetooth action.
 */
package com.privinor.app.ui.setup

private class PairActionsTurnOnBluetooth(private val receiver: SetupActions) : () -> Unit {
  override fun invoke() = receiver.turnOnBluetooth()
}
