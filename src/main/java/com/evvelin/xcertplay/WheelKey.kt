package com.evvelin.xcertplay

import android.view.InputDevice
import android.view.KeyEvent

/**
 * One remembered wheel press: the key code, the scan code and the name of the
 * device that sent it.
 */
data class WheelKey(val code: Int, val scan: Int, val device: String) {
    /**
     * Leaves the device name out; [encode] is the full form.
     */
    override fun toString(): String = "$code/$scan"

    /**
     * Code and scan are integers, so only the device name can hold '|', which [decode] keeps
     * whole.
     */
    fun encode(): String = "$code|$scan|$device"

    companion object {
        fun of(event: KeyEvent): WheelKey = WheelKey(
            code = event.keyCode,
            scan = event.scanCode,
            device = try {
                // Any failure or unknown device records the name as "?".
                InputDevice.getDevice(event.deviceId)?.name
            } catch (e: Throwable) {
                null
            } ?: "?",
        )

        fun decode(text: String?): WheelKey? {
            // The device name is the last part and may itself contain '|'.
            val parts = text?.split('|', limit = 3) ?: return null
            if (parts.size != 3) return null
            return WheelKey(
                code = parts[0].toIntOrNull() ?: return null,
                scan = parts[1].toIntOrNull() ?: return null,
                device = parts[2],
            )
        }
    }
}
