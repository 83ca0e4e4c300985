/*
 * Adapts an UpdateDialogActions receiver into a () -> Unit callback that calls dismiss().
 */
package com.privinor.app.ui.update

internal class DismissAction1(private val receiver: UpdateDialogActions) : () -> Unit {
    override fun invoke() = receiver.dismiss()
}
