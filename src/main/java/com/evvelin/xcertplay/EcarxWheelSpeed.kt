package com.evvelin.xcertplay

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.evvelin.xcertplay.transport.Iap2LocationProvider
import com.evvelin.xcertplay.transport.VehicleGear
import com.evvelin.xcertplay.transport.VehicleSpeedReading
import com.evvelin.xcertplay.transport.VehicleSpeedSample
import com.evvelin.xcertplay.transport.VehicleSpeedSource
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Wheel speed and gear read from the ECARX car API.
 *
 * All ECARX classes are reached through reflection, so on a build without them the lookup
 * simply fails and nothing is read.
 */
object EcarxWheelSpeed : VehicleSpeedSource {
    // minimum gap between two sensor manager lookups
    private const val RETRY_MILLIS = 5_000L

    @Synchronized
    override fun start() {
        // A second start while running is ignored, so a running poll loop never loses its state to
        // the resets below.
        if (executor != null) return
        samples.clear()
        gear = null
        reads = 0
        firstSampleLogged = false
        speedDeniedAt = null
        executor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "diplay-ecarx-speed").apply { isDaemon = true }
        }.also {
            // Fixed delay on one thread: polls never overlap, and a slow sensor call pushes the
            // next one back instead of queueing it.
            it.scheduleWithFixedDelay({ poll() }, 0, READ_MILLIS, TimeUnit.MILLISECONDS)
        }
        Log.i(TAG, "wheel speed started")
    }

    override fun stop() {
        // The executor is taken under the lock but shut down outside it; shutdown lets a poll
        // already running finish.
        val running = synchronized(this) {
            executor.also { executor = null }
        } ?: return
        running.shutdown()
        Log.i(TAG, "wheel speed stopped")
    }

    @Synchronized
    override fun drain(): VehicleSpeedReading? {
        // No reading without a known gear, and the samples are kept until one arrives.
        val gearNow = gear ?: return null
        if (samples.isEmpty()) return null
        val reading = VehicleSpeedReading(gearNow, samples.toList())
        samples.clear()
        return reading
    }

    private const val CAR = "com.ecarx.xui.adaptapi.car.Car"
    private const val ICAR = "com.ecarx.xui.adaptapi.car.ICar"
    private const val SENSOR = "com.ecarx.xui.adaptapi.car.sensor.ISensor"

    // ECARX sensor types
    private const val SENSOR_TYPE_CAR_SPEED = 0x100100

    private const val SENSOR_TYPE_GEAR = 0x200200

    // gear event values; every forward gear counts as drive
    private const val GEAR_PARK = 0x200230
    private const val GEAR_REVERSE = 0x200240
    private const val GEAR_NEUTRAL = 0x200210
    private const val GEAR_DRIVE = 0x200220
    private val GEAR_FORWARD = 0x200201..0x20020A

    /**
     * 40 samples at one per 250 ms hold about 10 s of history.
     */
    private const val MAX_SAMPLES = 40
    private const val READ_MILLIS = 250L

    // readings above this are rejected
    private const val MAX_METERS_PER_SECOND = 90.0

    // the gear is read once every this many polls
    private const val GEAR_EVERY_READS = 4

    private const val TAG = "DiPlay-EcarxSpeed"

    @Volatile
    private var context: Context? = null

    private var executor: ScheduledExecutorService? = null

    /** Keeps the application context used to look up the car API. */
    fun attach(appContext: Context) = apply { context = appContext.applicationContext }

    private val sensorLock = Any()

    @Volatile
    private var sensor: Any? = null

    private var failureLogged = false

    private var lastAttemptAt = 0L

    // `speedSupported` latches a supported answer, `speedDeniedAt` throttles asking again
    // after a refusal; `speedStatusLogged` keeps the status line from repeating
    @Volatile
    private var speedSupported = false

    private var speedStatusLogged: String? = null

    @Volatile
    private var speedDeniedAt: Long? = null

    // last successful call, and consecutive failures since: enough of them trigger a new
    // lookup of the sensor manager
    private var lastSuccessAt = 0L
    private var failures = 0
    private var reads = 0

    private val samples = ArrayList<VehicleSpeedSample>()
    private var gear: VehicleGear? = null

    // only the first sample is logged
    private var firstSampleLogged = false

    /** Whether this build carries the ECARX API classes the readings are taken through. */
    fun present(): Boolean = runCatching {
        Class.forName(CAR)
        Class.forName(SENSOR)
    }.isSuccess

    private fun poll() {
        val manager = sensor() ?: return

        // reads starts at 0, so the first poll reads the gear; after that about once a second. A
        // failed read sets the gear to null, which blocks drain.
        if (reads++ % GEAR_EVERY_READS == 0) {
            val event = runCatching { call(manager, "getSensorEvent", SENSOR_TYPE_GEAR) as Int }.getOrNull()
            val next = event?.let(::gear)
            // drain reads the gear from another thread, so it is swapped under the same lock.
            val changed = synchronized(this) {
                val changed = gear != next
                gear = next
                changed
            }
            if (changed) Log.i(TAG, "gear $next (event $event)")
        }
        // the manager was dropped by a failing call in the meantime
        if (sensor !== manager) return
        if (!askSpeedSupported(manager)) return
        val read = SystemClock.elapsedRealtime()
        val meters = runCatching { call(manager, "getSensorLatestValue", SENSOR_TYPE_CAR_SPEED) as Float }.getOrNull()
            ?: return
        val metersNow = metersPerSecond(meters) ?: return
        // centred between the read and its answer: how late it came lands half on each side
        val taken = (read + SystemClock.elapsedRealtime()) / 2
        synchronized(this) {
            // When full, the oldest sample is dropped so the newest always fits.
            if (samples.size == MAX_SAMPLES) samples.removeAt(0)
            samples.add(VehicleSpeedSample(taken, metersNow))
        }
        if (!firstSampleLogged) {
            firstSampleLogged = true
            // m/s to km/h: 10 m/s prints as 36.0.
            val kmh = "%.1f".format(3.6 * metersNow)
            Log.i(TAG, "first wheel speed raw $meters = $kmh km/h")
        }
    }

    private fun sensor(): Any? {
        synchronized(sensorLock) {
            return findSensor()
        }
    }

    private fun findSensor(): Any? {
        sensor?.let { return it }
        val appContext = context ?: return null
        // no new lookup while the last attempt is recent
        val now = SystemClock.elapsedRealtime()
        // 0 means no attempt is pending a wait; failed() resets it so a new lookup runs at once.
        if (lastAttemptAt != 0L && now - lastAttemptAt < RETRY_MILLIS) return null
        lastAttemptAt = now
        return runCatching {
            val car = Class.forName(CAR).getMethod("create", Context::class.java).invoke(null, appContext)
            // A null manager is turned into a failure so it is retried like any other.
            Class.forName(ICAR).getMethod("getSensorManager").invoke(car)!!
        }.onSuccess { manager ->
            sensor = manager
            lastSuccessAt = now
            failures = 0
        }.onFailure { failure ->
            if (!failureLogged) Log.w(TAG, "ECARX sensors unavailable, retrying", failure)
            failureLogged = true
        }.getOrNull()
    }

    /**
     * No answer counts as unsupported.
     */
    private fun statusSupported(status: String?): Boolean =
        status != null && status != "notavailable" && status != "error"

    // whether the speed sensor is readable: granted once, then never re-asked; denied,
    // re-asked after a short wait
    private fun askSpeedSupported(manager: Any): Boolean {
        if (speedSupported) return true
        val now = SystemClock.elapsedRealtime()
        if (ecarxStillDenied(speedDeniedAt, now)) return false
        val status = runCatching {
            call(manager, "isSensorSupported", SENSOR_TYPE_CAR_SPEED)?.toString()
        }.getOrElse { return false }
        val supported = statusSupported(status)
        if (status != speedStatusLogged) {
            speedStatusLogged = status
            Log.i(TAG, "ECARX speed sensor $status")
        }
        if (supported) speedSupported = true
        else speedDeniedAt = now
        return supported
    }

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    private fun call(sensor: Any, method: String, type: Int): Any? = try {
        // The lookup needs the primitive int parameter type; boxed Integer would not match.
        Class.forName(SENSOR).getMethod(method, Int::class.javaPrimitiveType).invoke(sensor, type).also {
            synchronized(sensorLock) {
                // only the manager this call actually went through clears the count
                if (this.sensor === sensor) {
                    failures = 0
                    lastSuccessAt = SystemClock.elapsedRealtime()
                }
            }
        }
    } catch (failure: Exception) {
        failed(sensor, method, failure)
        // Rethrown so the caller's runCatching yields null.
        throw failure
    }

    private fun failed(used: Any, method: String, failure: Exception) {
        synchronized(sensorLock) {
            // matching by identity: a failure from an old manager must not unseat a new one
            if (this.sensor !== used) return
            failures++
            if (ecarxReconnectDue(failures, SystemClock.elapsedRealtime() - lastSuccessAt)) {
                Log.w(TAG, "ECARX sensor calls keep failing ($method: ${failure.cause ?: failure}); looking the sensor manager up again")
                this.sensor = null
                failures = 0
                // Lets the next poll look the manager up without the 5 s wait.
                lastAttemptAt = 0L
                failureLogged = false
                speedStatusLogged = null
                speedSupported = false
                speedDeniedAt = null
                // drop readings taken through the old manager
                synchronized(this) {
                    gear = null
                    samples.clear()
                }
            }
        }
    }

    /** m/s, or null when the reading is not finite or out of range. */
    internal fun metersPerSecond(raw: Float): Double? {
        val value = raw.toDouble()
        if (!value.isFinite()) return null
        // 90 m/s is 324 km/h.
        if (value < 0.0 || value > MAX_METERS_PER_SECOND) return null
        return value
    }

    internal fun gear(event: Int): VehicleGear? = when (event) {
        GEAR_PARK -> VehicleGear.PARK
        GEAR_REVERSE -> VehicleGear.REVERSE
        GEAR_NEUTRAL -> VehicleGear.NEUTRAL
        // 0x200220 lies outside the forward range, so it is listed on its own.
        GEAR_DRIVE, in GEAR_FORWARD -> VehicleGear.DRIVE
        else -> null
    }

    /** Location provider that never supplies a position. */
    object NoPosition : Iap2LocationProvider {
        /**
         * false tells the caller that no position will come.
         */
        override fun start(): Boolean = false

        override fun stop() {}

        override fun latestNmea(): String? = null
    }

}
