package com.privinor.core.connection

import android.content.Intent
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport

/**
 * A request to connect a specific engine over a specific transport.
 */
data class SessionRequest(
    val engine: Engine,
    val transport: Transport,
    val phoneAddress: String?,
    val phoneName: String?,
    /** A USB accessory-attach intent already in hand, or null. */
    val usbAttach: Intent? = null,
    val selfMode: Boolean = false,
)
