/*
 * Wraps receiver.openBluetoothSettings() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyOpenBluetoothSettings2(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.openBluetoothSettings()
    }

}
