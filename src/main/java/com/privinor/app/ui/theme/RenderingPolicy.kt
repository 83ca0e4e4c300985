package com.privinor.app.ui.theme

import android.content.Context
import com.privinor.core.connection.DeviceCapabilities
import com.privinor.core.connection.DeviceSignals

/**
 * Rendering-quality resolution. Callers with a [Context] gather [DeviceSignals] via
 * [DeviceCapabilities] and resolve here.
 */
object RenderingPolicy {
    /** Resolve final LITE from a mode + device signals. Auto defers to [DeviceSignals.liteRendering]. */
    fun lite(
        mode: RenderingMode,
        signals: DeviceSignals,
    ): Boolean =
        when (mode) {
            RenderingMode.FULL -> false
            RenderingMode.LITE -> true
            // AUTO is the only branch that consults the device. An explicit FULL or LITE
            // preference overrides whatever the signals report.
            RenderingMode.AUTO -> signals.liteRendering
        }

    /** Convenience: gather device signals from [context] and report whether Auto resolves to LITE. */
    fun autoIsLite(context: Context): Boolean = DeviceCapabilities.signals(context).liteRendering

    /**
     * The device signals are gathered before the mode is checked, even when FULL or LITE makes
     * them irrelevant.
     */
    fun lite(
        context: Context,
        mode: RenderingMode,
    ): Boolean = lite(mode, DeviceCapabilities.signals(context))
}
