/*
 * Checks each car audio profile in turn and logs one line per profile with its connection state
 * and, when it is connected, the number of devices its proxy reports. All platform access goes
 * through the injected functions, so the probe never touches the Bluetooth adapter itself. A
 * connected profile needs an asynchronous proxy request. Its listener and a delayed timeout
 * callback race on a shared flag, so at most one of them logs, and the proxy is closed whenever
 * the listener fires.
 */
package com.evvelin.xcertplay

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import java.util.concurrent.atomic.AtomicBoolean

/** Logs the connection state and connected device count of the car's audio/call profiles.
 * Diagnostic only. */
class CarBluetoothAudioProbe(
    private val connectionState: (Int) -> Int,
    private val requestProxy: (Int, BluetoothProfile.ServiceListener) -> Boolean,
    private val closeProxy: (Int, BluetoothProfile) -> Unit,
    private val after: (Long, () -> Unit) -> Unit,
    private val log: (String) -> Unit,
) {
    /**
     * Profiles are probed in PROFILES order, and moment only tags the log lines.
     */
    fun probe(moment: String) {
        for ((name, profile) in PROFILES) probe(moment, name, profile)
    }

    /**
     * Returns early with a single log line when the state cannot be read, the profile is not
     * connected, or the proxy request throws or returns false; only a granted request schedules
     * the timeout.
     */
    private fun probe(moment: String, name: String, profile: Int) {
        val prefix = "Car Bluetooth audio: $moment $name"
        val state = try {
            connectionState(profile)
        } catch (error: RuntimeException) {
            log("$prefix state unreadable ${error.javaClass.simpleName}")
            return
        }
        if (state != BluetoothProfile.STATE_CONNECTED) {
            log("$prefix state=${stateName(state)}")
            return
        }
        // Whichever answers first, the listener or the timeout, logs; the other stays silent.
        val answered = AtomicBoolean(false)
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(id: Int, proxy: BluetoothProfile) {
                if (answered.compareAndSet(false, true)) {
                    // A null device list counts as zero devices, and an exception from the proxy
                    // becomes the "devices unreadable" line instead of escaping the callback.
                    val devices = runCatching { (proxy.connectedDevices ?: emptyList<BluetoothDevice>()).size }
                    log(devices.fold(
                        onSuccess = { count -> "$prefix state=connected devices=$count" },
                        onFailure = { error -> "$prefix state=connected devices unreadable ${error.javaClass.simpleName}" },
                    ))
                }
                // This runs outside the flag check, so a proxy that arrives after the timeout has
                // already logged is still closed; any failure while closing is swallowed.
                runCatching { closeProxy(id, proxy) }
            }

            // Nothing to log here; a missing connect answer is reported by the timeout.
            override fun onServiceDisconnected(id: Int) = Unit
        }
        val requested = try {
            requestProxy(profile, listener)
        } catch (error: RuntimeException) {
            log("$prefix state=connected proxy failed ${error.javaClass.simpleName}")
            return
        }
        if (!requested) {
            log("$prefix state=connected proxy refused")
            return
        }
        // The timeout is armed only after a successful request, and if it wins the flag a later
        // onServiceConnected logs nothing; with 3000 ms the message reads "within 3s".
        after(ANSWER_TIMEOUT_MILLIS) {
            if (answered.compareAndSet(false, true)) {
                log("$prefix state=connected no answer within ${ANSWER_TIMEOUT_MILLIS / 1000}s")
            }
        }
    }

    companion object {
        /** Hidden A2dpSink profile id. */
        const val A2DP_SINK = 11

        /** BluetoothProfile.HEADSET_CLIENT, hidden in the SDK. */
        const val HEADSET_CLIENT = 16
        const val ANSWER_TIMEOUT_MILLIS = 3000L
        val PROFILES = listOf(
            "A2DP-sink" to A2DP_SINK,
            "HFP-client" to HEADSET_CLIENT,
        )

        /**
         * Maps the four standard connection states to words; any other value, for example 7,
         * becomes "unknown(7)".
         */
        fun stateName(state: Int): String = when (state) {
            BluetoothProfile.STATE_DISCONNECTED -> "disconnected"
            BluetoothProfile.STATE_CONNECTING -> "connecting"
            BluetoothProfile.STATE_CONNECTED -> "connected"
            BluetoothProfile.STATE_DISCONNECTING -> "disconnecting"
            else -> "unknown($state)"
        }
    }
}
