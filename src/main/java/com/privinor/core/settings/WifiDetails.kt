package com.privinor.core.settings

/** Wi-Fi network name and password. */
data class WifiDetails(val ssid: String = "", val password: String = "")
