package com.evtavan.openheadunit.contract

import android.content.Intent

/**
 * Intent with the action broadcast when a connection is established.
 */
class ConnectedIntent : Intent(action) {
    companion object {
        /**
         * Unlike the disconnect intent, no package is set, so only the action selects receivers.
         */
        const val action = "com.example.headunitrevived.ACTION_CONNECTED"
    }
}
