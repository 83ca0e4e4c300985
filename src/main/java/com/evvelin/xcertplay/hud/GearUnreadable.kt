package com.evvelin.xcertplay.hud

import com.evvelin.xcertplay.adb.LocalAdb

/**
 * The gear could not be read: either adb was not usable, or the gear service
 * gave no reply or a reply that is not a recognised value.
 */
internal data class GearUnreadable(val adb: LocalAdb.Access?, val replied: Boolean) {

    val report: String
        get() = when {
            // Null means adb was never tried; any other non-READY access is reported as its own
            // value.
            adb == null -> "adb=not-tried"
            adb != LocalAdb.Access.READY -> "adb=$adb"
            replied -> "adb=READY reply=unreadable"
            else -> "adb=READY reply=none"
        }
}
