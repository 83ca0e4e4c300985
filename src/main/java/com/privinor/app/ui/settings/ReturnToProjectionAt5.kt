/*
 * Another no-argument callback delegating straight to the receiver's returnToProjection.
 */
package com.privinor.app.ui.settings

private class ReturnToProjectionAt5(private val receiver: SettingsActions) : () -> Unit {
    override fun invoke() = receiver.returnToProjection()
}
