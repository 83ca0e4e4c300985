/*
 * Lists four wireless connection paths as plain constants with no behavior.
 */
package com.privinor.core.settings

enum class WirelessPath {
    SAME_WIFI,

    CAR_HOTSPOT,

    WIFI_DIRECT,

    HEADUNIT_SERVER,
}
