package com.privinor.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinor.app.ui.theme.CarLinkTheme
import com.privinor.app.ui.theme.UiProfileDetector
import com.privinor.app.ui.update.UpdateDialog
import com.privinor.app.ui.update.UpdateDialogActions
import com.privinor.app.update.UpdatePolicy
import com.privinor.app.update.UpdateState
import com.privinor.app.update.Updates
import com.privinor.app.update.showsDialog
import com.privinor.core.connection.Connection
import com.privinor.core.core.PhoneKind
import com.privinor.core.engine.WifiDirectReset
import com.privinor.core.entry.UsbWatcher

/**
 * Home activity: hosts the Compose app UI and consumes the launch intents
 * (phone handoff, wireless recovery, car settings page).
 */
class HomeActivity : ComponentActivity() {
    private val vm: CarLinkViewModel by viewModels()

    private val autoUpdateCheck =
        Runnable {
            // Setup and session state are read when the check runs, about 8 s after resume, not
            // when it is posted.
            if (!UiPreferences(this).setupDone) return@Runnable

            val connection = Connection.get(this)
            Updates.get(this).maybeAutoCheck(
                sessionQuiet =
                    UpdatePolicy.sessionQuiet(
                        state = connection.state.value,
                        pendingSwitch = connection.pendingSwitch.value,
                    ),
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Only a fresh launch consumes the intent. After a recreation the same launch intent is
        // still attached, so reading it again would repeat the handoff, the recovery or the
        // Settings jump.
        if (savedInstanceState == null) {
            consumeAutoPhone(intent)
            consumeRecovery(intent)
            consumeCarSettings(intent)
        }
        setContent {
            val display by vm.display.collectAsStateWithLifecycle()
            // Recompute only when the profile mode changes.
            val profile = remember(display.uiProfileMode) { UiProfileDetector.detect(this, display.uiProfileMode) }
            CarLinkTheme(
                profile = profile,
                mode = display.themeMode,
                interfaceScale = display.interfaceScale,
                liteRendering = display.liteRendering,
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    CarLinkApp(vm, onExitToCarHome = ::exitToCarHome)
                    UpdatePrompt()
                }
            }
        }
    }

    /**
     * The update UI, shown as a dialog over the app content whenever the
     * update state asks for one (see [showsDialog]).
     */
    @Composable
    private fun UpdatePrompt() {
        val updater = remember { Updates.get(this) }
        val state by updater.state.collectAsStateWithLifecycle()
        val connection = remember { Connection.get(this) }
        val session by connection.state.collectAsStateWithLifecycle()
        val pendingSwitch by connection.pendingSwitch.collectAsStateWithLifecycle()
        val quiet = UpdatePolicy.sessionQuiet(session, pendingSwitch)

        // An available update is only offered while the session is quiet.
        if (!state.showsDialog) return
        // Only the Available state waits for a quiet session; any other state that shows a dialog
        // appears at once.
        if (state is UpdateState.Available && !quiet) return

        val actions =
            remember(updater) {
                object : UpdateDialogActions {
                    override fun ignore() = updater.ignore()

                    override fun later() = updater.later()

                    override fun download() = updater.download()

                    override fun cancel() = updater.cancel()

                    override fun openSettings() = updater.openInstallPermission()

                    override fun dismiss() = updater.dismiss()
                }
            }
        UpdateDialog(state = state, installedVersion = updater.current.toString(), actions = actions)
    }

    override fun onPause() {
        // This cancels a pending update check so it never fires while paused. onResume posts it
        // again, restarting the 8 s delay.
        window.decorView.removeCallbacks(autoUpdateCheck)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        window.decorView.postDelayed(autoUpdateCheck, UPDATE_CHECK_DELAY_MILLIS)
        window.decorView.postDelayed({ Connection.prewarm(this) }, PREWARM_DELAY_MILLIS)
        Connection.onHomeShown(this)
        // Refresh the phone list on every resume.
        vm.refreshPhones()
        UsbWatcher.get(this).start()
    }

    /**
     * Leave CarLink for the car's launcher by sending HOME; if no launcher
     * can be started, the task is moved to the back instead.
     */
    internal fun exitToCarHome() {
        val home =
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no launcher can be started, moveTaskToBack(true) still leaves the app even when this
        // is not the task root.
        if (runCatching { startActivity(home) }.isFailure) {
            moveTaskToBack(true)
        }
    }

    /**
     * Intents delivered to the running instance are consumed the same way
     * as the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        // setIntent is not called, so getIntent still returns the launch intent while the new one
        // is consumed here.
        super.onNewIntent(intent)
        consumeAutoPhone(intent)
        consumeRecovery(intent)
        consumeCarSettings(intent)
    }

    /**
     * Opens Settings when the intent carries the settings page extra.
     */
    private fun consumeCarSettings(intent: Intent) {
        if (intent.getStringExtra("page") != PAGE_SETTINGS) return

        // Recovery and Settings share the "page" extra. Each handler removes it only on its own
        // value, so call order does not matter.
        intent.removeExtra("page")
        vm.settingsFromCar.value = true
    }

    /**
     * Wireless recovery entry: stops the current connection and removes the
     * Wi-Fi Direct group on a worker thread.
     */
    private fun consumeRecovery(intent: Intent) {
        if (intent.getStringExtra("page") != "wireless-recovery") return

        intent.removeExtra("page")
        val connection = Connection.get(this)
        connection.stop()
        val context = applicationContext
        // The application context keeps the worker thread from holding on to this activity.
        Thread({ WifiDirectReset.removeGroup(context) }, "carlink-wifi-recovery").start()
    }

    /**
     * Phone handoff: consume the extras once and switch the engine to the
     * given phone.
     */
    private fun consumeAutoPhone(intent: Intent) {
        val kind =
            intent.getStringExtra(EXTRA_AUTO_PHONE_KIND)
                ?.let { runCatching { PhoneKind.valueOf(it) }.getOrNull() }
                ?: return
        // Without an address nothing is removed, so a later read of this intent tries the handoff
        // again.
        val address = intent.getStringExtra(EXTRA_AUTO_PHONE_ADDRESS) ?: return
        val name = intent.getStringExtra(EXTRA_AUTO_PHONE_NAME)
        // Removing only the kind is enough to stop a repeat, because the kind is read first and a
        // missing kind returns at once. An unknown kind name fails valueOf and also returns,
        // leaving every extra in place.
        intent.removeExtra(EXTRA_AUTO_PHONE_KIND)
        Connection.onBluetoothPhone(this, address, kind, name)
    }

    companion object {
        /** Intent extras for handing a phone to this activity. */
        const val EXTRA_AUTO_PHONE_KIND: String = "com.privinor.app.extra.AUTO_PHONE_KIND"
        const val EXTRA_AUTO_PHONE_ADDRESS: String = "com.privinor.app.extra.AUTO_PHONE_ADDRESS"
        const val EXTRA_AUTO_PHONE_NAME: String = "com.privinor.app.extra.AUTO_PHONE_NAME"

        fun intent(context: Context): Intent = Intent(context, HomeActivity::class.java)

        /**
         * Opens CarLink's Settings directly and brings an already-running
         * Home to the front.
         */
        fun carSettingsIntent(context: Context): Intent =
            intent(context)
                .putExtra("page", PAGE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        private const val PAGE_SETTINGS = "settings"

        /** Delay before the automatic update check after a resume. */
        private const val UPDATE_CHECK_DELAY_MILLIS = 8_000L

        /** Delay before prewarming the connection after a resume. */
        private const val PREWARM_DELAY_MILLIS = 2_500L
    }
}
