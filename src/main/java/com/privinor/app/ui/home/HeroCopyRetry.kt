/*
 * Wraps receiver.retry() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyRetry(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.retry()
    }

}
