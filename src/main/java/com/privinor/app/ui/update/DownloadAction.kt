/*
 * Turns the receiver's download() into a () -> Unit callback for the update dialog.
 */
package com.privinor.app.ui.update

internal class DownloadAction(private val receiver: UpdateDialogActions) : () -> Unit {
    override fun invoke() = receiver.download()
}
