/*
 * Wraps receiver.disconnect() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyDisconnect3(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.disconnect()
    }

}
