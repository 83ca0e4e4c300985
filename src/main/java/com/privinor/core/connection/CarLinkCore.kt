package com.privinor.core.connection

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.privinor.core.connection.aa.AaEngineHooks
import com.privinor.core.core.Engine
import com.privinor.core.diagnostics.EventLog
import com.privinor.core.entry.UsbWatcher
import java.io.File

/**
 * Entry point of the connection module: the host installs it with its [CarLinkConfig].
 *
 * [install] runs at every cold start and only wires watchers, lookups and registrations. The
 * heavier startup work (prewarming the connection, probing the device capabilities and the GPU)
 * waits [STARTUP_DEFER_MILLIS] after launch.
 */
object CarLinkCore {
    private const val KEY_VEHICLE_DISPLAY_NAME = "vehicle-display-name"

    /** Delay before the deferred startup work runs. */
    private const val STARTUP_DEFER_MILLIS = 2500L

    /**
     * Volatile, so a config read on another thread sees the write made by install.
     */
    @Volatile private var installed: CarLinkConfig? = null

    val config: CarLinkConfig
        get() = checkNotNull(installed) { "CarLinkCore.install(application, config) was not called" }

    /**
     * Installs the module with [config].
     *
     * In the `:aa` process only the car's name and the Android Auto hooks are set up.
     */
    fun install(
        app: Application,
        config: CarLinkConfig,
    ) {
        // Set before the `:aa` early return, so config is available in both processes.
        installed = config

        // Runs in every process, including `:aa`, ahead of the process check.
        com.privinor.core.detect.UsbAttachTimes
            .watch(app)

        // The `:aa` process skips the log file, phone pruning, CarPlay setup, USB watching and
        // deferred startup.
        if (isAndroidAutoProcess(app)) {
            nameCarForPhone(app, config.accessoryName)
            AaEngineHooks.install(app)
            // The engine's media keys answer the app's wheel-key learning requests.
            com.privinor.core.settings.WheelMediaLearning.installAndroidAuto(app)
            return
        }
        EventLog.attachFile(File(app.filesDir, "logs"))

        val paths = PathMemory(app)

        // Guessed Android phone types are kept only where an Android Auto path has worked before.
        val dropped =
            com.privinor.core.detect.KnownPhones(app).dropUnprovenAndroid { address ->
                paths.lastWorking(Engine.ANDROID_AUTO, address) != null
            }
        if (dropped.isNotEmpty()) {
            com.privinor.core.diagnostics.EventLog.add("CarLink", "dropped ${dropped.size} guessed Android phone type(s)")
        }
        com.privinor.core.detect.ExternalBluetoothProbe
            .start(app)

        nameCarForIphone(app, config.accessoryName)

        CarPlayAdapter.install(app, Connection.vehicleProfile(app))
        config.waitingView?.let(CarPlayWaitingView::register)

        UsbWatcher.get(app).start()

        HeadUnitSignals.install(app)
        app.registerComponentCallbacks(MemoryTrimmer)

        deferStartupWork(app)
    }

    /** Whether this is the `:aa` Android Auto process. */
    fun isAndroidAutoProcess(context: Context): Boolean = processName(context).endsWith(":aa")

    private fun deferStartupWork(app: Application) {
        // Both the prewarm and the GPU probe run on the main thread once the delay ends.
        Handler(Looper.getMainLooper()).postDelayed({
            Connection.prewarm(app)
            // Device capabilities are read on a low-priority thread; failures are ignored.
            val capabilitiesThread = Thread({ runCatching { DeviceCapabilities.read(app) } }, "carlink-capabilities")
            // Lowest priority keeps the capability read from competing with launch work.
            capabilitiesThread.priority = Thread.MIN_PRIORITY
            capabilitiesThread.start()
            GpuProbe.ensure(app)
        }, STARTUP_DEFER_MILLIS)
    }

    /** Stores [name] as the car's display name unless one is already stored. */
    private fun nameCarForPhone(
        app: Application,
        name: String,
    ) {
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // A name that is already stored is never overwritten, so a later change to
        // config.accessoryName has no effect here. apply() writes asynchronously.
        if (!prefs.contains(KEY_VEHICLE_DISPLAY_NAME)) prefs.edit().putString(KEY_VEHICLE_DISPLAY_NAME, name).apply()
    }

    /** Stored AirPlay name that [nameCarForIphone] replaces. */
    private const val APPLIANCE_AIRPLAY_NAME = "DiPlay"

    /** Replaces a stored AirPlay manufacturer or model of [APPLIANCE_AIRPLAY_NAME] with [name]. */
    private fun nameCarForIphone(
        app: Application,
        name: String,
    ) {
        // Only the appliance default is replaced, so a name set since then is kept.
        if (com.evvelin.xcertplay.AirPlayPersistence
                .loadManufacturer(app) == APPLIANCE_AIRPLAY_NAME
        ) {
            com.evvelin.xcertplay.AirPlayPersistence
                .saveManufacturer(app, name)
        }
        if (com.evvelin.xcertplay.AirPlayPersistence
                .loadModel(app) == APPLIANCE_AIRPLAY_NAME
        ) {
            com.evvelin.xcertplay.AirPlayPersistence
                .saveModel(app, name)
        }
    }

    private fun processName(context: Context): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val pid = Process.myPid()
            // cmdline is NUL-terminated, hence the trim. On failure the package name is used,
            // which never ends with ":aa", so the process counts as the main one.
            runCatching { File("/proc/$pid/cmdline").readText().trimEnd('\u0000') }.getOrElse { context.packageName }
        }

    /** Drops the device capability caches under memory pressure. */
    private object MemoryTrimmer : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            // RUNNING_LOW and RUNNING_CRITICAL are below UI_HIDDEN and need their own checks.
            // RUNNING_MODERATE does not trim.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            ) {
                DeviceCapabilities.trimCaches()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onLowMemory() = DeviceCapabilities.trimCaches()

        /**
         * Configuration changes do not affect the caches.
         */
        override fun onConfigurationChanged(newConfig: Configuration) = Unit
    }
}
