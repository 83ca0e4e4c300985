package com.evvelin.xcertplay.orchestration

/** How the phone and the car share a network for wireless CarPlay. */
enum class WirelessHotspotMode {
    MANUAL,
    EXISTING_WIFI,
    WIFI_P2P,
    LOCAL_ONLY_HOTSPOT,
}
