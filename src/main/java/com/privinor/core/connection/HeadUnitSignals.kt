/*
 * Ties head-unit stereo signals to car connection start and the stereo night flag. install runs
 * its steps on the application context: on one product it starts a connection when the screen
 * wakes, and on a recognised stereo it keeps CarPlayHostIntegration.stereoNight in step with the
 * car_mode setting, starts a connection when ACC comes on, and saves the driver side. Each call to
 * install registers another set of receivers and observers.
 */
package com.privinor.core.connection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.privinor.core.detect.HeadUnitDetector
import com.privinor.core.diagnostics.EventLog
import com.privinor.core.settings.CarLinkPreferences
import com.privinor.core.settings.UnifiedSettingsStore
import com.evvelin.xcertplay.CarPlayHostIntegration

object HeadUnitSignals {
    private const val CAR_MODE = "car_mode"
    private const val FYT_ACC_ON = "com.fyt.boot.ACCON"
    private const val JOYING_ACC_ON = "com.zjinnova.zlink.action.POWER_ON"

    /**
     * Every stereo-only step checks this, and it is true for an FYT unit or when a QZD unit is
     * present.
     */
    fun isStereo(context: Context): Boolean = HeadUnitDetector.isFyt || QzdHeadUnit.present(context)

    fun lightsNight(context: Context): Boolean? {
        // Returns null when the unit is not a stereo, and also when reading the setting throws.
        if (!isStereo(context)) return null
        return nightFromCarMode(runCatching { Settings.System.getString(context.contentResolver, CAR_MODE) }.getOrNull())
    }

    /**
     * For example, " 1 " gives true, "0" gives false, and "abc" or null gives null, which means no
     * signal.
     */
    fun nightFromCarMode(value: String?): Boolean? = value?.trim()?.toIntOrNull()?.let { it != 0 }

    fun install(context: Context) {
        val app = context.applicationContext
        // This runs before the stereo check, so this product gets the screen-wake start even when
        // it is not recognised as a stereo.
        if (Build.PRODUCT == "g7ph_t22_int") followJ8ScreenWake(app)
        if (!isStereo(app)) return
        followLights(app)
        followAcc(app)
        readDriverSide(app)
    }

    // When the J8 screen wakes, start an automatic connection unless a session is already active.
    private fun followJ8ScreenWake(app: Context) {
        val prefs = CarLinkPreferences(app)
        val screenOn =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent,
                ) {
                    if (intent.action == Intent.ACTION_SCREEN_ON &&
                        prefs.startOnBoot &&
                        prefs.autoConnectBluetooth &&
                        !prefs.autoConnectPaused
                    ) {
                        // An active session is left alone, so waking the screen mid-session does
                        // not restart the connection.
                        if (Connection.get(app).state.value.isActive) return
                        EventLog.add("CarLink", "J8 screen woke; checking for automatic wireless connection")
                        Connection.onCarStarted(app)
                    }
                }
            }
        // A failed registration is logged rather than thrown, so install goes on to the stereo
        // steps.
        runCatching { ContextCompat.registerReceiver(app, screenOn, IntentFilter(Intent.ACTION_SCREEN_ON), ContextCompat.RECEIVER_EXPORTED) }
            .onFailure { EventLog.add("CarLink", "J8 screen wake receiver unavailable: ${it.javaClass.simpleName}") }
    }

    // Start connecting when the stereo reports that the car's ACC has come on.
    private fun followAcc(app: Context) {
        val filter =
            IntentFilter().apply {
                // install only gets here when at least one of these conditions holds, so the
                // filter always gets at least one action.
                if (HeadUnitDetector.isFyt) addAction(FYT_ACC_ON)
                if (QzdHeadUnit.present(app)) addAction(JOYING_ACC_ON)
            }
        val onCarStarted =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent,
                ) {
                    EventLog.add("CarLink", "stereo: ACC on (${intent.action})")
                    Connection.onCarStarted(app)
                }
            }
        // Unlike the screen-wake receiver, a failure here is dropped without a log entry.
        runCatching { ContextCompat.registerReceiver(app, onCarStarted, filter, ContextCompat.RECEIVER_EXPORTED) }
    }

    // Log and store which side the stereo reports the driver's seat on.
    private fun readDriverSide(app: Context) {
        val logAndSave = { rightHandDrive: Boolean ->
            EventLog.add("CarLink", "stereo: driver on the ${if (rightHandDrive) "right" else "left"}")
            UnifiedSettingsStore(app).saveStereoDriveSide(rightHandDrive)
        }
        when {
            // FYT takes precedence; for other units createIfPresent may return null, and then no
            // side is read or saved.
            HeadUnitDetector.isFyt -> FytHeadUnit(app).readDriverSide(logAndSave)
            else -> QzdHeadUnit.createIfPresent(app)?.readDriverSide(logAndSave)
        }
    }

    private fun readLights(app: Context) {
        val night = lightsNight(app)
        // Only a change is logged, so repeated observer callbacks with the same value do not flood
        // the log.
        if (night != CarPlayHostIntegration.stereoNight) {
            EventLog.add("CarLink", "stereo lights: ${night?.let { if (it) "night" else "day" } ?: "no signal"}")
        }
        CarPlayHostIntegration.stereoNight = night
    }

    private fun followLights(app: Context) {
        // Reading once before registering sets the flag at once, without waiting for the first
        // change.
        readLights(app)
        runCatching {
            // Callbacks come on the main looper and only for this exact URI, and a failed
            // registration is ignored.
            app.contentResolver.registerContentObserver(
                Settings.System.getUriFor(CAR_MODE),
                false,
                object : ContentObserver(Handler(Looper.getMainLooper())) {
                    override fun onChange(selfChange: Boolean) = readLights(app)
                },
            )
        }
    }
}
