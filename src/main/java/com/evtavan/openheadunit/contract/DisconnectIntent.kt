package com.evtavan.openheadunit.contract

import android.content.Intent

/**
 * Intent with the action broadcast when a connection ends.
 * [EXTRA_CLEAN] tells whether the connection was closed cleanly.
 */
class DisconnectIntent(isClean: Boolean = false) : Intent(action) {
    init {
        // Restricts delivery to receivers in this package.
        setPackage("com.example.headunitrevived")
        putExtra(EXTRA_CLEAN, isClean)
    }

    companion object {
        const val action = "com.example.headunitrevived.ACTION_DISCONNECT"
        /**
         * Receivers read this boolean; the constructor defaults it to false.
         */
        const val EXTRA_CLEAN = "is_clean"
    }
}
