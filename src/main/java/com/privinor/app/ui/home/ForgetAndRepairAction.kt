/*
 * Adapts a PairedPhone callback so invoking it calls receiver.forgetAndRepair.
 */
package com.privinor.app.ui.home

import com.privinor.core.detect.PairedPhone

internal class ForgetAndRepairAction(private val receiver: HomeActions) :
    (PairedPhone) -> Unit {
    override fun invoke(phone: PairedPhone) {
        receiver.forgetAndRepair(phone)
    }
}
