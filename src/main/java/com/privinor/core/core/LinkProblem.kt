/*
 * Names what went wrong with a link; LinkState.problem and LinkNotice.reason hold one of these, or
 * null when unknown.
 */
package com.privinor.core.core

/** What actually went wrong with the link. */
enum class LinkProblem{
    /**
     * Declaration order fixes each value's ordinal, so moving entries changes ordinal and
     * compareTo results.
     */
    CARPLAY_AUTH_MISSING,

    NO_IPHONE_SELECTED,
    CAR_HOTSPOT_DETAILS_MISSING,
    CAR_HOTSPOT_OFF,
    SAME_WIFI_DETAILS_MISSING,
    SAME_WIFI_NOT_JOINED,
    BLUETOOTH_OFF,
    PHONE_NOT_PAIRED,
    PAIRING_LOST,
    WIFI_OFF,
    LOCATION_OFF,
    PERMISSIONS,
    OVERLAY,
    VPN_CONSENT,
    PHONE_REFUSED_WIFI,
    PHONE_NEVER_REACHED_CAR,
    PHONE_WIFI_OFF,
    LINK_TOO_WEAK,
    PHONE_DID_NOT_ANSWER,

    BLUETOOTH,
    USB,
    ENGINE,
    EXTERNAL_BLUETOOTH, EXTERNAL_MODULE,
    HEAD_UNIT_SERVER_OFF, HEAD_UNIT_SERVER_STUCK,
}
