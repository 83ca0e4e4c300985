/*
 * Adapts the platform light sensor to CarPlayNightModeController's LightSource. Each reading's
 * first value, in lux, is passed to the callback given to start, delivered on the main looper.
 * start clears any earlier registration first, so only one callback is active at a time.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

/**
 * Reads the device's ambient-light sensor. Every call fails soft when the
 * device has no such sensor.
 */
internal class AndroidAmbientLight(context: Context) :
    CarPlayNightModeController.LightSource,
    SensorEventListener {

    private val manager = context.getSystemService(SensorManager::class.java)
    /**
     * A missing manager or light sensor leaves this null, which makes available false and start
     * return false.
     */
    private val sensor = manager?.getDefaultSensor(Sensor.TYPE_LIGHT)
    private val handler = Handler(Looper.getMainLooper())
    private var onLux: ((Float) -> Unit)? = null

    override val available: Boolean get() = sensor != null

    override fun start(onLux: (Float) -> Unit): Boolean {
        stop()
        val lightSensor = sensor ?: return false
        this.onLux = onLux
        // An exception during registration counts as failure. The following stop then drops the
        // stored callback.
        val started = runCatching {
            manager?.registerListener(
                this,
                lightSensor,
                SensorManager.SENSOR_DELAY_NORMAL,
                handler,
            ) == true
        }.getOrDefault(false)
        if (!started) stop()
        return started
    }

    override fun stop() {
        onLux = null
        manager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_LIGHT) {
            // An empty values array is reported as NaN.
            onLux?.invoke(event.values.firstOrNull() ?: Float.NaN)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
