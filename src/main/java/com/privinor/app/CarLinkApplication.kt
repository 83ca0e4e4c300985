package com.privinor.app

import android.content.Context
import android.util.Log
import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.HostIntegration
import com.privinor.app.engine.EngineChrome
import com.privinor.app.entry.HomeLauncher
import com.privinor.app.switcher.ProjectionVisibility
import com.privinor.app.switcher.SwitcherController
import com.privinor.app.ui.HomeActivity
import com.privinor.app.ui.UiPreferences
import com.privinor.app.ui.applyScreenType
import com.privinor.app.ui.home.CarPlayWaitingContent
import com.privinor.core.connection.CarLinkConfig
import com.privinor.core.connection.CarLinkCore
import com.evvelin.xcertplay.CarPlayHostIntegration
import com.evvelin.xcertplay.orchestration.CarPlayController

/**
 * Brands both projection engines (Android Auto through `HostIntegration`, CarPlay through
 * `CarPlayHostIntegration`) before the base application starts, then installs the CarLink
 * core and the pieces that belong to the current process.
 */
class CarLinkApplication : App() {

    /** Whether this is the Android Auto engine process. Evaluated once, on first use. */
    private val isAndroidAutoProcess by lazy { CarLinkCore.isAndroidAutoProcess(this) }

    /**
     * Only the Android Auto process initializes the Android Auto engine; every other process skips
     * it.
     */
    override fun initializesAndroidAutoEngine(): Boolean = isAndroidAutoProcess

    override fun onCreate() {
        // Branding has to run before super.onCreate() so the base application already sees the
        // home activity, names and handlers when it starts.
        brandEngines()
        super.onCreate()
        // Installed after the base application, in every process, with both engines already
        // branded.
        CarLinkCore.install(
            this, CarLinkConfig(
                accessoryName = getString(R.string.app_name),
                host = HomeLauncher,
                waitingView = CarPlayWaitingContent::create,
            ),
        )
        // The engine process only gets projection visibility; the other processes get the screen
        // type and the switcher.
        if (isAndroidAutoProcess) {
            ProjectionVisibility.installInEngineProcess(this)
        } else {
            // Apply the profile's screen type before this process creates its first Activity.
            applyScreenType(
                UiPreferences(this).uiProfileMode
            )
            SwitcherController.install(this)
        }
    }

    private fun brandEngines() {
        // Read once and shared by both engines.
        val appName = getString(R.string.app_name)

        HostIntegration.homeActivity = HomeActivity::class.java
        HostIntegration.appName = appName
        // Channel name for the engine's foreground-service notification.
        HostIntegration.serviceChannelName = getString(R.string.carlink_notification_channel_android_auto)
        // Tag under which the engine's media session is published.
        HostIntegration.mediaSessionTag = "CarLink Android Auto"
        HostIntegration.toastHandler = { _, text, forced ->
            Log.i(TOAST_TAG, "Android Auto engine toast forced=$forced: $text")
            // Only forced toasts return false; every other toast is answered true after being
            // logged.
            !forced
        }

        CarPlayHostIntegration.homeActivity = HomeActivity::class.java
        CarPlayHostIntegration.appName = appName
        CarPlayHostIntegration.mediaSessionTag = "CarLink CarPlay"
        // CarPlay engine toasts are logged and never shown as a system toast.
        CarPlayHostIntegration.toastHandler = { _, text ->
            Log.i(TOAST_TAG, "CarPlay engine toast: $text")
            // true = fully consumed; the caller must not show it again.
            true
        }

        // Opens this app's car settings screen; wired on both engine facades.
        val openCarSettings: () -> Unit = {
            runCatching { startActivity(HomeActivity.carSettingsIntent(this)) }
                .onFailure { Log.w("CarLink", "Settings from the car tile could not open: $it") }
        }
        // An exception from startActivity is caught and logged inside the lambda, so it never
        // reaches the engine that called it.
        HostIntegration.openCarScreen = openCarSettings
        // The CarPlay side takes this through CarPlayController, not CarPlayHostIntegration.
        CarPlayController.setOpenCarScreen(openCarSettings)

        EngineChrome.install(this)
    }

    private companion object {
        // Log tag for toasts raised by either engine.
        const val TOAST_TAG = "CarLink-EngineToast"
    }
}
