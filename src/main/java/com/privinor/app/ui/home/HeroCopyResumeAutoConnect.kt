/*
 * Wraps receiver.resumeAutoConnect() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyResumeAutoConnect(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.resumeAutoConnect()
    }

}
