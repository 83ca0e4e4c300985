package com.privinor.core.settings

/**
 * How the phone and the head unit connect.
 */
enum class ConnectionMethod(

) {
    /** Pick the method automatically. */
    AUTOMATIC(),

    /** Both on the same Wi-Fi network. */
    SAME_WIFI(),

    /** Over the car's Wi-Fi hotspot. */
    CAR_HOTSPOT(),

    /** Wi-Fi Direct. */
    WIFI_DIRECT(),

    /** The head unit server. */
    HEADUNIT_SERVER(),
}
