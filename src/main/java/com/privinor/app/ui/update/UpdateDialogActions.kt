package com.privinor.app.ui.update

/**
 * Callbacks the update dialogs invoke. Every action defaults to doing nothing, so a host only
 * overrides the ones it handles.
 */
interface UpdateDialogActions {
    fun download(): Unit = Unit

    fun ignore(): Unit = Unit

    fun later(): Unit = Unit

    /**
     * Three separate cancel adapters all call this, so one override covers each.
     */
    fun cancel(): Unit = Unit

    fun openSettings(): Unit = Unit

    fun dismiss(): Unit = Unit
}
