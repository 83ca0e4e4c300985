/*
 * Exposes the receiver's cancel() as a () -> Unit callback; each invoke calls it once.
 */
package com.privinor.app.ui.update

internal class CancelAction3(private val receiver: UpdateDialogActions) : () -> Unit {
    override fun invoke() = receiver.cancel()
}
