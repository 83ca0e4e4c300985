package com.evtavan.openheadunit.aap

/**
 * Wi-Fi credentials of a SoftAP: [ssid] (empty when unknown) and the
 * WPA [passphrase].
 */
data class SoftApCredentials(
    val ssid: String,
    val passphrase: String
)
