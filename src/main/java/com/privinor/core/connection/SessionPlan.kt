package com.privinor.core.connection

import android.content.Intent
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport
import com.privinor.core.settings.WirelessPath

/**
 * A resolved connection plan: the concrete (engine, transport, path) to use
 * for one connection attempt.
 */
data class SessionPlan(
    val engine: Engine,
    val transport: Transport,
    /** The wireless path this attempt targets, or null when there is none. */
    val path: WirelessPath?,
    val phoneAddress: String?,
    val phoneName: String?,
    /** A USB accessory-attach intent already in hand, or null. */
    val usbAttach: Intent? = null,
    /** The 1-based attempt index. */
    val attempt: Int = 1,
    val selfMode: Boolean = false,
)
