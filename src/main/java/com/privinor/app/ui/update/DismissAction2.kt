/*
 * Forwards each invoke to the receiver's dismiss(), which defaults to doing nothing.
 */
package com.privinor.app.ui.update

internal class DismissAction2(private val receiver: UpdateDialogActions) : () -> Unit {
    override fun invoke() = receiver.dismiss()
}
