/*
 * Wraps receiver.requestPermissions() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyRequestPermissions(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.requestPermissions()
    }

}
