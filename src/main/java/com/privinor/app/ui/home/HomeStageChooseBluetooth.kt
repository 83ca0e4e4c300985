/*
 * Wraps receiver.chooseBluetooth() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HomeStageChooseBluetooth(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.chooseBluetooth()
    }

}
