package com.evtavan.openheadunit.aap

/**
 * P2P group credentials.
 *
 * @property networkName The P2P group SSID, e.g. `DIRECT-xy-AndroidXYZ`.
 * @property passphrase The Wi-Fi Direct WPA2 PSK.
 * @property persistent True when the group is an Android "persistent" group.
 */
data class P2pGroupIdentity(
    val networkName: String,
    val passphrase: String,
    val persistent: Boolean,
)
