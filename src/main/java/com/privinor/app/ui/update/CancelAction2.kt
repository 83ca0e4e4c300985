/*
 * Same cancel() forwarding as a () -> Unit; nothing happens unless the receiver overrides
 * cancel().
 */
package com.privinor.app.ui.update

internal class CancelAction2(private val receiver: UpdateDialogActions) : () -> Unit {
    override fun invoke() = receiver.cancel()
}
