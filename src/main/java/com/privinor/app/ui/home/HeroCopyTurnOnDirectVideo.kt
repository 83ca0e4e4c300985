/*
 * Wraps receiver.turnOnDirectVideo() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyTurnOnDirectVideo(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.turnOnDirectVideo()
    }

}
