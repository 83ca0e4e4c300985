package com.privinor.core.connection.aa

import android.app.Application
import android.content.Context
import android.content.Intent
import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.HostIntegration
import com.evtavan.openheadunit.aap.AapService
import com.evtavan.openheadunit.connection.CommManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The core's bridge into the Android Auto engine (`:aa` process): hooks the engine's events and
 * session state, and sends them to the app as AA2_EVENT / AA2_STATE broadcasts.
 */
object AaEngineHooks {
    /** The application the hooks are installed for. */
    @Volatile private var installed: Context? = null
    /** State reports go out from the main thread, in order. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Idempotent; every entry point installs first, so a single-process run needs no separate call. */
    @Synchronized
    fun install(app: Application) = ensure(app)

    @Synchronized
    private fun ensure(context: Context) {
        val app = context.applicationContext
        if (installed === app) return
        installed = app
        HostIntegration.onEngineEvent = { _, kind, detail ->
            AaEngineMonitor.shared.onEngineEvent(kind.name)
            sendEvent(app, kind.name, detail)
        }
        // The core switches USB phones to accessory mode itself (AaCommandHandler).
        HostIntegration.hostOwnsUsbSwitch = true
        refreshScreen(app)
        refreshStream(app)
        scope.launch { App.provide(app).commManager.connectionState.collect { report(app, it) } }
    }

    private fun sizePercent(context: Context): Int =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt(AaSessionSettings.SIZE_PERCENT_KEY, 100)

    /** Density for the projection: the device's scaled by the interface size, kept usable for AA. */
    fun refreshScreen(context: Context) {
        ensure(context)
        val percent = sizePercent(context)
        val metrics = context.resources.displayMetrics
        HostIntegration.automaticDensityDpi = { _, sysinfoDpi, _ ->
            AaSessionSettings.automaticDensityDpi(sysinfoDpi, metrics.widthPixels, metrics.heightPixels, sizePercent = percent)
        }
    }

    /** Stream size on a turning screen: the interface size, capped where AA would lose its minimum. */
    fun refreshStream(context: Context) {
        ensure(context)
        val metrics = context.resources.displayMetrics
        val cap = AaSessionSettings.turningMaxPercent(metrics.densityDpi, metrics.widthPixels, metrics.heightPixels)
        HostIntegration.turnSizeFactor = minOf(sizePercent(context), cap) / 100f
    }

    /** Stores a new interface size and applies it to the live session where the screen can relayout. */
    fun setSize(context: Context, percent: Int) {
        ensure(context)
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt(AaSessionSettings.SIZE_PERCENT_KEY, percent).commit()
        refreshScreen(context)
        refreshStream(context)
        val relayout = HostIntegration.relayoutTurningScreen
        val live = relayout != null && App.provide(context).commManager.isBusy()
        if (live) relayout?.invoke()
        sendEvent(context, AaProtocol.KIND_SIZE, "live=$live")
    }

    fun report(context: Context) {
        ensure(context)
        report(context.applicationContext, App.provide(context).commManager.connectionState.value)
    }

    private fun report(app: Context, state: CommManager.ConnectionState) {
        app.sendBroadcast(
            Intent(AaProtocol.ACTION_STATE).setPackage(app.packageName)
                .putExtra(AaProtocol.EXTRA_CONNECTION, state::class.java.simpleName)
                .putExtra(AaProtocol.EXTRA_MESSAGE, (state as? CommManager.ConnectionState.Error)?.message)
                .putExtra(AaProtocol.EXTRA_SERVICE_RUNNING, AapService.running)
                .putExtra(AaProtocol.EXTRA_FIRST_FRAME, App.provide(app).videoDecoder.lastFrameRenderedMs > 0),
        )
    }

    fun sendEvent(context: Context, kind: String, detail: String?) {
        context.sendBroadcast(
            Intent(AaProtocol.ACTION_EVENT).setPackage(context.packageName)
                .putExtra(AaProtocol.EXTRA_KIND, kind)
                .putExtra(AaProtocol.EXTRA_DETAIL, detail),
        )
    }
}
