package com.evvelin.xcertplay.transport

/** Source of live vehicle-speed readings. **/
interface VehicleSpeedSource {
  /** Begins sampling. **/
  fun start()

  /** Stops sampling. **/
  fun stop()

  /** Takes the readings accumulated since the last drain. **/
  fun drain(): VehicleSpeedReading?

  /** Sampling progress for diagnostics; null by default. **/
  fun status(): String? = null
}
