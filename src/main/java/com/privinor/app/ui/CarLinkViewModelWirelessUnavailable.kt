package com.privinor.app.ui

import com.privinor.core.connection.DeviceEnvironment
import com.privinor.core.core.Engine
import com.privinor.core.detect.StereoBluetoothReport

/**
 * True only when the effective Bluetooth setup blocks wireless Android Auto.
 * A missing stereo report never darkens Wireless.
 */
internal suspend fun wirelessUnavailable(
    report: StereoBluetoothReport?,
    prefs: ConnectionPrefs,
): Boolean {
    // With no report there is no classification to judge, so Wireless stays available.
    if (report == null) return false
    val environment = DeviceEnvironment.effective(prefs.useAndroidBluetooth, report.classification)
    // Only the Android Auto engine is checked, against the user's wireless-on-external-Bluetooth
    // choice.
    return DeviceEnvironment.wirelessBlocked(environment, prefs.wirelessOnExternalBluetooth, Engine.ANDROID_AUTO)
}
