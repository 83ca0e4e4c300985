/*
 * Wraps receiver.openBluetoothSettings() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyOpenBluetoothSettings(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.openBluetoothSettings()
    }

}
