/*
 * Adapts an UpdateDialogActions receiver into a plain () -> Unit callback that calls its cancel().
 */
package com.privinor.app.ui.update

internal class CancelAction1(private val receiver: UpdateDialogActions) : () -> Unit {
    override fun invoke() = receiver.cancel()
}
