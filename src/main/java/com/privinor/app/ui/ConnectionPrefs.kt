package com.privinor.app.ui

/**
 * Connection, boot and service settings driving the entry-screen controls, as one snapshot.
 */
data class ConnectionPrefs(
    val autoConnectUsb: Boolean,
    val autoConnectBluetooth: Boolean,
    val startOnBoot: Boolean,
    val autoConnectPaused: Boolean,
    val floatingSwitcher: Boolean = true,
    val wirelessOnExternalBluetooth: Boolean = false,
    val useAndroidBluetooth: Boolean = false,
    val rootMode: Boolean = false,
    val autoCarHotspot: Boolean = false,
    val androidAutoOnScreen: Boolean = false,
    val androidAutoInstalled: Boolean = false,
    val androidAutoCanRunCar: Boolean = false,
)
