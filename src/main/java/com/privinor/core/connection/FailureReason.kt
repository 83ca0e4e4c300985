package com.privinor.core.connection

/** Why a connection attempt failed or stalled. */
enum class FailureReason(
    /** True when another wireless path may succeed where this one failed. */
    val pathRelated: Boolean = false,
) {
    PHONE_REFUSED_WIFI(pathRelated = true),
    PHONE_NEVER_REACHED_CAR(pathRelated = true),
    PHONE_WIFI_OFF,
    LINK_TOO_WEAK(pathRelated = true),
    WIFI_SETUP_FAILED(pathRelated = true),
    BLUETOOTH,
    EXTERNAL_BLUETOOTH,
    EXTERNAL_MODULE,
    PHONE_DID_NOT_ANSWER,
    USB,
    HEAD_UNIT_WIFI_OFF,
    HEAD_UNIT_LOCATION_OFF,
    HEAD_UNIT_BLUETOOTH_OFF,
    BLOCKED,
    AUTHENTICATION,
    HEAD_UNIT_SERVER_OFF,
    HEAD_UNIT_SERVER_STUCK,
    ENGINE,
}
