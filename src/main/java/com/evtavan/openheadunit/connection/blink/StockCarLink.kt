package com.evtavan.openheadunit.connection.blink

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * Whether the stock `com.syu.carlink` app is installed, and whether it is enabled.
 */
object StockCarLink {
    const val PACKAGE = "com.syu.carlink"

    enum class State {
        /** Installed and enabled. */
        ENABLED,

        /** Installed and disabled, without the persistent flag. */
        DISABLED,

        /** Installed and disabled, with `FLAG_PERSISTENT` set. */
        DISABLED_PERSISTENT,

        /** Not installed. */
        ABSENT,

        /** The package query itself threw. */
        UNKNOWN;

        /** Whether a direct open can work; only for [DISABLED]. */
        val allowsDirectOpen: Boolean get() = this == DISABLED
    }

    data class Info(val enabled: Boolean, val persistent: Boolean)

    fun state(packageManager: PackageManager): State = state {
        try {
            // Disabled packages must match too, or a disabled app would throw and read as absent.
            val info = packageManager.getApplicationInfo(
                PACKAGE, PackageManager.MATCH_DISABLED_COMPONENTS
            )
            val setting = packageManager.getApplicationEnabledSetting(PACKAGE)
            val enabled = when (setting) {
                // Disabled-until-used still counts as enabled.
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> true
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER -> false
                else -> info.enabled // default setting: fall back to the manifest's flag
            }
            // Infix and binds tighter than !=, so the flag is masked before comparing.
            Info(enabled, info.flags and ApplicationInfo.FLAG_PERSISTENT != 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package becomes null, which maps to ABSENT.
            null
        }
    }

    /** Maps the read package info to a [State]; a missing package is [State.ABSENT] and a throwing read [State.UNKNOWN]. */
    internal fun state(read: () -> Info?): State = try {
        read()?.let { info ->
            when {
                // Enabled wins, so the persistent flag matters only when disabled.
                info.enabled -> State.ENABLED
                info.persistent -> State.DISABLED_PERSISTENT
                else -> State.DISABLED
            }
        } ?: State.ABSENT
    } catch (e: Exception) {
        // Any other exception from the read lands here, not in ABSENT.
        State.UNKNOWN
    }
}
