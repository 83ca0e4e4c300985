/*
 * Wraps receiver.reportProblem() as a no-argument callback function object.
 */
package com.privinor.app.ui.home

internal class HeroCopyReportProblem(private val receiver: HomeActions) : () -> Unit {
    override fun invoke(){
        receiver.reportProblem()
    }

}
