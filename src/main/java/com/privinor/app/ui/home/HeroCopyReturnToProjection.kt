/*
 * Wraps receiver.returnToProjection() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyReturnToProjection(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.returnToProjection()
    }

}
