package com.privinor.core.connection

import com.privinor.core.core.Engine
import com.privinor.core.settings.WirelessPath

/** How a broken connection is described to the person it matters to. */
fun FailureReason.retryText(engine: Engine): String {
  // Only CARPLAY says "iPhone". Every other engine gets "phone".
  val phone = if (engine == Engine.CARPLAY) "iPhone" else "phone"
  // This when has no else, so adding a FailureReason will not compile until it has a text.
  return when (this) {
    FailureReason.PHONE_REFUSED_WIFI -> "the $phone refused the car's Wi-Fi"
    FailureReason.PHONE_NEVER_REACHED_CAR -> "the $phone did not connect over the car's Wi-Fi"
    FailureReason.PHONE_WIFI_OFF -> "the $phone's Wi-Fi is off"
    FailureReason.LINK_TOO_WEAK -> "the connection dropped"
    FailureReason.WIFI_SETUP_FAILED -> "the car's Wi-Fi link could not be set up"
    FailureReason.BLUETOOTH -> "the $phone did not answer over Bluetooth"
    FailureReason.EXTERNAL_BLUETOOTH -> "this stereo's Bluetooth cannot be used for wireless"
    FailureReason.EXTERNAL_MODULE -> "the stereo's Bluetooth module could not be reached"
    FailureReason.PHONE_DID_NOT_ANSWER -> "the $phone did not answer"
    FailureReason.USB -> "the USB link restarted"
    FailureReason.HEAD_UNIT_WIFI_OFF -> "Wi-Fi is off"
    FailureReason.HEAD_UNIT_LOCATION_OFF -> "Location is off"
    FailureReason.HEAD_UNIT_BLUETOOTH_OFF -> "Bluetooth is off"
    FailureReason.BLOCKED -> "a permission or switch is missing"
    FailureReason.AUTHENTICATION -> "authentication failed"
    FailureReason.HEAD_UNIT_SERVER_OFF -> "Android Auto's head unit server is not running"
    FailureReason.HEAD_UNIT_SERVER_STUCK -> "Android Auto's head unit server is stuck"
    FailureReason.ENGINE -> "the engine restarted"
  }
}

/** Label for the path in use: SELF_MODE, the wireless path's name, or USB when there is none. */
fun where(
  path: WirelessPath?,
  selfMode: Boolean,
): String = if (selfMode) "SELF_MODE" else path?.name ?: "USB"
