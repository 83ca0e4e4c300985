/*
 * Forwards each invoke to the receiver's openSettings(), a no-op unless the host overrides it.
 */
package com.privinor.app.ui.update

internal class OpenSettingsAction(private val receiver: UpdateDialogActions) : () -> Unit {
    override fun invoke() = receiver.openSettings()
}
