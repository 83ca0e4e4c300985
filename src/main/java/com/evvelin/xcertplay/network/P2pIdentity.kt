package com.evvelin.xcertplay.network

/** Network name and passphrase of the car's Wi-Fi Direct group. */
data class P2pIdentity(val ssid: String, val passphrase: String)

enum class P2pIdentityOutcome { OFF, SYSTEM, KEPT, NEW }

enum class P2pCreationMode { AUTO, BAND_5_GHZ, BAND_2_GHZ, FREQUENCY }

data class P2pCreationRequest(val frequencyMHz: Int?, val mode: P2pCreationMode)

enum class WifiP2pBand(private val mhz: IntRange) {
    TWO_GHZ(2400..2500),
    FIVE_GHZ(4900..5900);

    fun contains(frequencyMHz: Int): Boolean = frequencyMHz in mhz
}

class P2pCreateRejected(val reason: Int, message: String, val replyMs: Long) : Exception(message)
