package com.privinor.core.connection

import com.privinor.core.settings.WirelessPath

/**
 * Poke address for the plan: none on the HEADUNIT_SERVER path, otherwise the phone's address.
 */
private val SessionPlan.pokeAddress: String?
    get() = if (path == WirelessPath.HEADUNIT_SERVER) null else phoneAddress
