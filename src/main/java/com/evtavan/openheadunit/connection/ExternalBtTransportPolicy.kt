package com.evtavan.openheadunit.connection

import android.content.Context

import com.evtavan.openheadunit.HostIntegration
import com.evtavan.openheadunit.aap.WirelessTimeline
import com.evtavan.openheadunit.aap.WirelessTiming
import com.evtavan.openheadunit.connection.blink.BlinkAaCarrier
import com.evtavan.openheadunit.connection.zbt.ZbtAaCarrier
import com.evtavan.openheadunit.connection.zjsocket.ZjSocketCarrier
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.BluetoothHelper

/**
 * The rule for a stereo's private Bluetooth module.
 *
 * - `NORMAL`: proceed as a plain head unit over native Bluetooth.
 * - `ZBT`: the link rides the module's own protocol ([ZbtAaCarrier]).
 * - `BLINK`: the link rides [BlinkAaCarrier].
 * - `ZJ_SOCKET`: the link rides [ZjSocketCarrier].
 * - `BLOCKED`: external Bluetooth evidence without a declared route and without
 *   an override — nothing is steered.
 *
 * [route] decides from the evidence; [hostRoute] reads a route a host declared
 * in settings, which takes precedence.
 */
object ExternalBtTransportPolicy {

    /**
     * BLOCKED comes only from route's fallback, because hostRoute never returns it.
     */
    enum class Route { NORMAL, ZBT, BLOCKED, BLINK, ZJ_SOCKET }

    /**
     * Settings key under which a host declares the route
     * (value "NORMAL" | "ZBT" | "BLINK" | "ZJ_SOCKET").
     */
    const val HOST_ROUTE_KEY = "carlink-external-bt-route"

    /**
     * @param externalBtEvidence external Bluetooth evidence from [BluetoothHelper], or null
     * @param hostRoute optional host declaration
     * @param overridden whether the owner demanded to run anyway ([NativeAaHandshakeManager])
     */
    fun route(externalBtEvidence: String?, hostRoute: Route?, overridden: Boolean): Route = when {
        // A declared host route wins over both the evidence and the override, so a host can force
        // NORMAL even when evidence is present.
        hostRoute == Route.ZBT -> Route.ZBT
        hostRoute == Route.BLINK -> Route.BLINK
        hostRoute == Route.ZJ_SOCKET -> Route.ZJ_SOCKET
        hostRoute == Route.NORMAL -> Route.NORMAL
        // No evidence of an external module: proceed normally.
        externalBtEvidence == null -> Route.NORMAL
        // The user chose to run anyway: treat as a plain head unit.
        overridden -> Route.NORMAL
        else -> Route.BLOCKED
    }

    /**
     * A missing key reads as the empty string. That, like any unknown or differently cased value,
     * gives null, which leaves the decision to the evidence.
     */
    fun hostRoute(context: Context): Route? =
        when (context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString(HOST_ROUTE_KEY, "")) {
            "NORMAL" -> Route.NORMAL
            "ZBT" -> Route.ZBT
            "BLINK" -> Route.BLINK
            "ZJ_SOCKET" -> Route.ZJ_SOCKET
            else -> null
        }

    /**
     * Every call reads the evidence, the host setting and the override anew, so the result can
     * change between calls.
     */
    fun routeFor(context: Context): Route = route(
        externalBtEvidence = BluetoothHelper.externalBtEvidence,
        hostRoute = hostRoute(context),
        overridden = NativeAaHandshakeManager.externalBtOverridden(context),
    )

    /** Wiring the owner supplies around a module stage. */
    class Hooks(
        val serve: suspend (HandshakeLink) -> Unit,
        val isRunning: () -> Boolean,
        val isFinishedForSession: () -> Boolean,
        val isSessionConnected: () -> Boolean,
        val isSettling: () -> Boolean,
        val isHandshakeInFlight: () -> Boolean,
        val mayServeHandshake: () -> Boolean,
        val onPhoneEvidence: () -> Unit,
    )

    /** The carrier for [route], or null (NORMAL rides native Bluetooth; BLOCKED steers nothing). */
    fun carrier(context: Context, route: Route, hooks: Hooks): ExternalModuleCarrier? = when (route) {
        // Each call builds a new carrier instance. Only BLINK also needs the package manager.
        Route.ZBT -> ZbtAaCarrier(hooks)
        Route.BLINK -> BlinkAaCarrier(hooks, context.packageManager)
        Route.ZJ_SOCKET -> ZjSocketCarrier(hooks)
        else -> null
    }

    /** Logs an external-module stage and marks it on the wireless timeline. */
    fun step(phase: WirelessTimeline.Phase, detail: String) {
        AppLog.i("NativeAA: [module] ${phase.label}: $detail")
        WirelessTiming.mark(phase, detail)
    }

    /**
     * A carrier's module could not be reached: logged as an error and reported
     * to the host as an engine event.
     */
    fun reportUnavailable(route: Route, reason: String) {
        AppLog.e("NativeAA: [$route] the stereo's Bluetooth module cannot be reached: $reason")
        // Semicolons in the reason become commas because the detail uses ';' between its key=value
        // fields. For example, reason "a;b" on ZBT gives "route=ZBT;reason=a,b".
        HostIntegration.engineEvent(
            null,
            HostIntegration.EngineEvent.EXTERNAL_MODULE_UNAVAILABLE,
            "route=$route;reason=${reason.replace(';', ',')}",
        )
    }
}
