package com.privinor.app.ui

import com.privinor.core.detect.ExternalBluetoothProbe
import com.privinor.core.detect.StereoBluetoothReport

// Waits for the external Bluetooth probe to report on the stereo, using the default timeout.
internal class StereoBluetoothProbeLambda(
    private val model: CarLinkViewModel,
) {
    /**
     * No timeout is passed here, so the default inside await governs how long this suspends.
     */
    suspend fun run(): StereoBluetoothReport = ExternalBluetoothProbe.await(model.app)
}
