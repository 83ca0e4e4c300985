package com.evvelin.xcertplay.network

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.net.wifi.WifiManager
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import java.lang.reflect.InvocationTargetException

/** Hotspot details the car has saved. */
data class CarHotspotSavedCredentials(
    val ssid: String,
    val passphrase: String,
    val security: ManualHotspotSecurity,
)

/** Whether the app may start the car's own hotspot (through local ADB) when it is off. */
object CarHotspotSettings {
    private const val KEY = "car_hotspot_start"

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply()
    }

    private const val PREFS = "xcertplay_airplay"
}

/**
 * Reads whether the car's Wi-Fi hotspot is on: from the platform's sticky hotspot-state broadcast,
 * else from WifiManager's hidden isWifiApEnabled; null when the platform tells neither way.
 */
object CarHotspotStatus {
    private const val AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED"
    private const val AP_STATE_ENABLED = 13

    fun isEnabled(context: Context): Boolean? {
        val app = context.applicationContext
        val filter = IntentFilter(AP_STATE_CHANGED)
        val sticky = runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(null, filter, Context.RECEIVER_EXPORTED)
            } else {
                app.registerReceiver(null, filter)
            }
        }.getOrNull()
        if (sticky != null) return sticky.getIntExtra("wifi_state", -1) == AP_STATE_ENABLED
        return runCatching {
            val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifi.javaClass.getMethod("isWifiApEnabled").invoke(wifi) as Boolean
        }.getOrNull()
    }
}

/** Starts the car's hotspot with the app_process helper [CarHotspotStartMain], run over local ADB. */
object CarHotspotTethering {
    enum class Result { READY, NOT_PERMITTED, ADB_UNAVAILABLE, FAILED, CANCELLED }

    fun permitted(context: Context): Boolean = CarHotspotSettings.enabled(context)

    fun enable(context: Context, cancelled: () -> Boolean, log: (String) -> Unit): Result {
        if (!permitted(context)) return Result.NOT_PERMITTED
        if (cancelled()) return Result.CANCELLED
        return LocalAdb(AdbKeys.load(context)).use { adb ->
            val access = adb.connect(false)
            if (access != LocalAdb.Access.READY) {
                log("car hotspot start: ADB access=$access")
                return Result.ADB_UNAVAILABLE
            }
            val reply = CarHotspotStartMain.parse(
                adb.shell(CarHotspotStartMain.command(context.applicationInfo.sourceDir), 15_000),
            )
            log("car hotspot start: ${reply ?: "no reply"}")
            if (CarHotspotStartMain.accepted(reply)) Result.READY else Result.FAILED
        }
    }

    /** Names the real failure: reflection wrappers are unwrapped. */
    fun describe(error: Throwable): String {
        val cause = (error as? InvocationTargetException)?.targetException ?: error
        return "${cause.javaClass.simpleName}: ${cause.message}"
    }
}

/**
 * Runs [action] on its own thread until [deadline] (System.nanoTime) or until [isCancelled];
 * when it runs over, [cancel] aborts the pending work. Returns the action's answer, false when
 * it did not finish.
 */
object CarHotspotAdbFallback {
    fun bounded(
        deadline: Long,
        isCancelled: () -> Boolean,
        cancel: () -> Unit,
        action: () -> Boolean,
    ): Boolean {
        var answer = false
        val worker = Thread({ answer = runCatching(action).getOrDefault(false) }, "car-hotspot-adb")
        worker.isDaemon = true
        worker.start()
        while (worker.isAlive && !isCancelled() && System.nanoTime() < deadline) worker.join(50)
        if (worker.isAlive) {
            cancel()
            worker.interrupt()
            return false
        }
        return answer
    }
}

/** Shell output helpers. */
object CarShell {
    /** Drops the carriage return and control characters a shell adds to a line. */
    fun cleanLine(line: String): String = line.filter { it >= ' ' || it == '\t' }.trim()
}
