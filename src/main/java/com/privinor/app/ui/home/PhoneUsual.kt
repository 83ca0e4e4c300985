package com.privinor.app.ui.home

import com.privinor.core.settings.WirelessPath

/**
 * Per-phone connect history: when the phone last connected ([millis]) and the wireless path that
 * connect used ([path], null when unknown).
 */
data class PhoneUsual(val millis: Long, val path: WirelessPath?)
