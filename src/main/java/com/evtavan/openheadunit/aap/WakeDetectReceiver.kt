/*
 * Receives system broadcasts and routes them to hooks on the owning AapService. SCREEN_OFF records
 * a timestamp in the service's screenOffTimestamp, and SCREEN_ON reads and resets it to decide
 * between auto-start and a hibernate wake. Wi-Fi disabling and device shutdown ask the service to
 * tear down before the link goes. Any action not matched is logged with its extras and treated as
 * a hibernate wake.
 */
package com.evtavan.openheadunit.aap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.SystemClock

import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.utils.AppLog

class WakeDetectReceiver internal constructor(private val service: AapService) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are ignored.
        val action = intent.action ?: return

        when (action) {
            Intent.ACTION_SCREEN_OFF -> {
                // elapsedRealtime keeps counting through deep sleep, so the stored value lets
                // SCREEN_ON measure the whole time the screen was off.
                service.screenOffTimestamp = SystemClock.elapsedRealtime()
                AppLog.i("WakeDetect: SCREEN_OFF")
            }
            Intent.ACTION_SCREEN_ON -> {
                val now = SystemClock.elapsedRealtime()
                // A timestamp of 0 means no SCREEN_OFF was seen since the last reset, giving -1.
                // For example, off at 10 000 ms and on at 95 500 ms gives 85 500 ms, which is
                // logged as 85 s.
                val offDuration = if (service.screenOffTimestamp > 0) now - service.screenOffTimestamp else -1L
                val offSec = if (offDuration >= 0) offDuration / 1000 else -1L
                // Resetting means a second SCREEN_ON with no SCREEN_OFF in between yields -1 and
                // cannot trigger a hibernate wake.
                service.screenOffTimestamp = 0

                AppLog.i("WakeDetect: SCREEN_ON (screen was off for ${offSec}s)")

                val settings = App.provide(service).settings
                // When auto-start is enabled it takes precedence, and the hibernate check is
                // skipped whatever the off duration.
                if (settings.autoStartOnScreenOn) {
                    AppLog.i("WakeDetect: start-on-screen-on enabled, triggering auto-start")
                    service.onScreenOnAutoStart()
                } else if (offDuration > 60_000L) {
                    // A screen-off longer than 60 s is treated as a hibernate wake.
                    AppLog.i("WakeDetect: hibernate wake detected (off for ${offSec}s > 60s threshold)")
                    service.onHibernateWake("SCREEN_ON after ${offSec}s sleep")
                }
            }
            Intent.ACTION_USER_PRESENT -> {
                AppLog.i("WakeDetect: USER_PRESENT")
            }
            Intent.ACTION_POWER_CONNECTED -> {
                AppLog.i("WakeDetect: POWER_CONNECTED")
                service.onPossibleWake("POWER_CONNECTED")
            }
            Intent.ACTION_POWER_DISCONNECTED -> {
                AppLog.i("WakeDetect: POWER_DISCONNECTED")
            }
            "android.net.wifi.WIFI_STATE_CHANGED" -> {
                val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                // Only the DISABLING state acts; every other Wi-Fi state is ignored.
                if (state == WifiManager.WIFI_STATE_DISABLING) {
                    // goAsync is passed as a function reference, so the service can call it itself
                    // to keep the broadcast pending during teardown.
                    service.maybeTearDownBeforeLinkGoes(LinkLossTrigger.WIFI_STATION_DISABLING, this::goAsync)
                }
            }
            "android.intent.action.ACTION_SHUTDOWN" -> {
                AppLog.i("WakeDetect: SHUTDOWN (system shutting down, not hibernating)")
                service.maybeTearDownBeforeLinkGoes(LinkLossTrigger.DEVICE_SHUTDOWN, this::goAsync)
            }
            else -> {
                AppLog.i("WakeDetect: $action")
                // Log extras for debugging
                val extras = intent.extras
                if (extras != null && !extras.isEmpty) {
                    val extrasStr = extras.keySet().joinToString { key -> "$key=${extras.get(key)}" }
                    AppLog.i("WakeDetect: extras: $extrasStr")
                }
                // Every action not matched above counts as a hibernate wake, with the action
                // string as the reason.
                service.onHibernateWake(action)
            }
        }
    }
}
