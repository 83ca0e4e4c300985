package com.privinor.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privinor.core.settings.WifiDetails

/**
 * Reads the car's Wi-Fi name and password. A null result marks them as unreadable and leaves
 * the current fields untouched.
 */
internal suspend fun readWifiFromCar(
    readFromCar: suspend () -> WifiDetails?,
    reading: MutableState<Boolean>,
    unreadable: MutableState<Boolean>,
    ssid: MutableState<String>,
    password: MutableState<String>,
) {
    // Raised only around the suspend call, so it marks the time the car read is in progress.
    reading.value = true
    val details = readFromCar()
    reading.value = false
    // Set on every read, so a successful read clears an earlier unreadable flag.
    unreadable.value = details == null
    if (details != null) {
        ssid.value = details.ssid
        password.value = details.password
    }
}
