/*
 * Wraps receiver.pairPhone() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyPairPhone(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.pairPhone()
    }

}
