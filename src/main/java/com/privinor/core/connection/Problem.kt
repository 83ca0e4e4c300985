/*
 * Declares the problem kinds as plain enum constants with no fields or behaviour; their ordinals
 * follow declaration order.
 */
package com.privinor.core.connection

enum class Problem {
    BLUETOOTH_OFF, PHONE_NOT_PAIRED, WIFI_OFF, LOCATION_OFF, PERMISSIONS, OVERLAY, VPN_CONSENT,
    CARPLAY_AUTH_MISSING, NO_IPHONE_SELECTED,
    SAME_WIFI_DETAILS, SAME_WIFI_NOT_JOINED, CAR_HOTSPOT_DETAILS, CAR_HOTSPOT_OFF, EXTERNAL_BLUETOOTH,
    PAIRING_LOST,
}
