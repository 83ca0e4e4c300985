/*
 * Turns on the unit's SoftAP. enable() checks for a WifiManager and cancellation, waits out an AP
 * that is already starting, then sends the vendor broadcast and calls the hidden setWifiApEnabled
 * by reflection with the stored AP configuration. waitUntil polls the AP state, also read by
 * reflection, and checks the cancel callback before each read. Each reflective helper catches its
 * own failure, so a missing hidden API becomes null or a diagnostic string rather than an
 * exception. The steps tried are collected and logged as one line.
 */
package com.evtavan.openheadunit.connection

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.SystemClock

/**
 * Starts SoftAP by sending Desay's `com.desay.systemui.set_ap_status` broadcast and then
 * calling the hidden WifiManager APIs.
 */
object JaecooSoftApStarter {
    enum class Result(val diagnostic: String) {
        READY("Jaecoo SoftAP is on"),
        ALREADY_ON("Jaecoo SoftAP was already on"),
        FAILED("Could not start the Jaecoo SoftAP"),
        CANCELLED("Jaecoo SoftAP startup was cancelled"),
        UNSUPPORTED("WifiManager is unavailable")
    }

    /**
     * 20 polls with a 250 ms sleep after each wait about 5 seconds, followed by one last read.
     */
    private const val POLL_ATTEMPTS = 20
    private const val POLL_MS = 250L
    /**
     * These are compared against the integer that getWifiApState returns.
     */
    private const val WIFI_AP_STATE_ENABLING = 12
    private const val WIFI_AP_STATE_ENABLED = 13

    const val ACTION_SET_AP_STATUS = "com.desay.systemui.set_ap_status"
    const val EXTRA_AP_STATUS = "ap_status"

    internal fun enableIntent(enabled: Boolean): Intent {
        return Intent(ACTION_SET_AP_STATUS)
            .putExtra(EXTRA_AP_STATUS, enabled)
    }

    private fun sendApStatus(context: Context, enabled: Boolean) {
        // Any exception from sendBroadcast is dropped, and nothing confirms that the broadcast was
        // handled.
        runCatching {
            context.applicationContext.sendBroadcast(enableIntent(enabled))
        }
    }

    private fun readApConfiguration(wm: WifiManager): WifiConfiguration? =
        runCatching {
            wm.javaClass.getMethod("getWifiApConfiguration")
                .invoke(wm) as? WifiConfiguration
        }.getOrNull()

    private fun setWifiApEnabled(
        wm: WifiManager,
        configuration: WifiConfiguration?,
        enabled: Boolean
    ): String {
        return try {
            val method = wm.javaClass.getMethod(
                "setWifiApEnabled",
                WifiConfiguration::class.java,
                Boolean::class.javaPrimitiveType
            )
            // The method's return is turned into text for the log, such as "true" or "false".
            method.invoke(wm, configuration, enabled).toString()
        } catch (error: Exception) {
            // On failure, the exception's class name is returned, followed by its cause's name
            // when there is one, for example "InvocationTargetException/SecurityException".
            val cause = error.cause?.javaClass?.simpleName?.let { "/$it" }.orEmpty()
            "${error.javaClass.simpleName}$cause"
        }
    }

    /**
     * Returns null when the state cannot be read, which callers keep apart from false.
     */
    private fun isApEnabled(wm: WifiManager): Boolean? {
        val state = apState(wm) ?: return null
        return state == WIFI_AP_STATE_ENABLED
    }

    private fun apState(wm: WifiManager): Int? =
        runCatching {
            // A missing method, a failed invoke or a failed cast all give null.
            wm.javaClass.getMethod("getWifiApState").invoke(wm) as Int
        }.getOrNull()

    private fun waitUntil(
        enabled: Boolean,
        wm: WifiManager,
        isCancelled: () -> Boolean
    ): Boolean {
        repeat(POLL_ATTEMPTS) {
            if (isCancelled()) return false
            // An unreadable state ends the wait at once with false.
            val current = isApEnabled(wm) ?: return false
            if (current == enabled) return true
            SystemClock.sleep(POLL_MS)
        }
        return isApEnabled(wm) == enabled
    }

    fun enable(
        context: Context,
        isCancelled: () -> Boolean = { false },
        log: (String) -> Unit = {}
    ): Result {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java)
            ?: run {
                log("jaecoo softap: WifiManager missing")
                return Result.UNSUPPORTED
            }

        if (isCancelled()) return Result.CANCELLED

        if (apState(wm) == WIFI_AP_STATE_ENABLING) {
            // The result is ignored; the isApEnabled check below decides.
            waitUntil(true, wm, isCancelled)
            if (isCancelled()) return Result.CANCELLED
        }
        if (isApEnabled(wm) == true) {
            log("jaecoo softap: already enabled")
            return Result.ALREADY_ON
        }

        val attempts = mutableListOf<String>()
        sendApStatus(context, enabled = true)
        attempts += "Desay hotspot ON broadcast sent"

        val apConfig = readApConfiguration(wm)
        attempts += apConfig?.let {
            "getWifiApConfiguration ssid=${it.SSID ?: "<null>"}"
        } ?: "getWifiApConfiguration unavailable"

        // The configuration is passed even when it could not be read, so null may go through.
        attempts += "setWifiApEnabled(true)=${setWifiApEnabled(wm, apConfig, true)}"
        log("jaecoo softap: ${attempts.joinToString("; ")}")
        if (isCancelled()) return Result.CANCELLED

        if (waitUntil(true, wm, isCancelled)) {
            log("jaecoo softap: AP state enabled")
            return Result.READY
        }
        if (isCancelled()) return Result.CANCELLED
        // waitUntil can return false because the state became unreadable, so it is read once more
        // here.
        when (isApEnabled(wm)) {
            true -> {
                log("jaecoo softap: AP reported enabled after wait")
                return Result.READY
            }
            null -> {
                // An unreadable state is reported as READY, not FAILED.
                log("jaecoo softap: AP state unreadable after start; continuing")
                return Result.READY
            }
            false -> {
                log("jaecoo softap: still off after ${attempts.joinToString("; ")}")
                return Result.FAILED
            }
        }
    }
}
