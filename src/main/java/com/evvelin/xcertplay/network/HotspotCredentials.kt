/*
 * Holds the name, passphrase and security type for a hotspot, with band defaulting to AUTO and
 * rename to false when omitted.
 */
package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity

data class HotspotCredentials(
    val ssid: String,
    val passphrase: String,
    val security: ManualHotspotSecurity,
    val band: ManualHotspotBand = ManualHotspotBand.AUTO,
    val rename: Boolean = false,
)
