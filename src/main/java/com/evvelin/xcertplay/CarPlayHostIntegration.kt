/*
 * Holds process-wide settings and callbacks that an embedding app assigns, each marked volatile so
 * a write on one thread is visible to readers on others. Helper methods read those fields:
 * remapKey rewrites key codes through keyRemap, showToast and styleChrome defer to optional host
 * lambdas, and publishHostState delivers HostState values to onHostState while containing its
 * exceptions. The remaining functions forward to preference, bootstrap and session objects so a
 * host can pick a phone, check authentication and drive a running session.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import com.evvelin.xcertplay.hud.VehicleIntegrations
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.CarPlayStatus

/**
 * Hooks a CarPlay host can set before [DiPlayActivity] is created to customize branding, visible
 * menu items, styling and state callbacks.
 */
object CarPlayHostIntegration {
    enum class MenuItem {
        SIDE_PANEL,
        MFI_TARGET,
        WIRELESS,
        WIFI_METHOD,
        HOTSPOT_STATUS,
        AUTO_START,
        LOCATION,
        AUDIO_MAPPING,
        VEHICLE_IDENTITY,
        CAR_BUTTON_ICON,
        DRIVING_SIDE,
        DOCK,
        RESOLUTION,
        FRAME_RATE,
        PHYSICAL_SIZE_BASIS,
        PHYSICAL_LENGTH,
        HEVC,
        SAFE_AREA,
        SYSTEM_BARS,
        DEBUG_LOGS,
        EXIT_APPLICATION,
        LANGUAGE,
        GESTURE_FINGERS,
        HOME,
        SETTINGS_SUMMARY
    }

    enum class Chrome {
        WAITING,
        MENU,
        SIDE_PANEL,
        PICTURE_PANEL,
        SAFE_AREA_EDITOR
    }

    sealed interface HostState {
        data object AuthenticationUnavailable : HostState

        data class PermissionsDenied(val permissions: List<String>) : HostState

        data object VpnConsentDenied : HostState

        data class ForegroundServiceFailed(val message: String) : HostState

        data class Retrying(
            val attempt: Int,
            val maxAttempts: Int?,
            val delayMillis: Long,
            val failure: CarPlayStatus.Failed?,
            val reason: String
        ) : HostState

        data class RetriesStopped(
            val failure: CarPlayStatus.Failed?,
            val startupFailure: WirelessStartupFailure,
            val retries: Int,
            val exhausted: Boolean
        ) : HostState

        data object FirstFrame : HostState

        data object Closed : HostState
    }

    @JvmStatic
    @Volatile
    var homeActivity: Class<out Activity> = DiPlayActivity::class.java

    @JvmStatic
    @Volatile
    var appName: String = "DiPlay"

    @JvmStatic
    @Volatile
    var mediaSessionTag: String = "DiPlay CarPlay"

    @JvmStatic
    @Volatile
    var keyRemap: Map<Int, Int> = emptyMap()

    /**
     * Defaults to every MenuItem entry; a host hides items by assigning a smaller set.
     */
    @JvmStatic
    @Volatile
    var menuItems: Set<MenuItem> = MenuItem.entries.toSet()

    /**
     * Name the accessory advertises to the phone.
     */
    @JvmStatic
    @Volatile
    var accessoryName: String = "DiPlay"

    /**
     * Whether debug logs are reset on every CarPlay bootstrap.
     */
    @JvmStatic
    @Volatile
    var resetDebugLogsOnBootstrap: Boolean = true

    @JvmStatic
    @Volatile
    var liveSizeWidthsMm: List<Int> = emptyList()

    /**
     * Receives lifecycle updates through publishHostState, which logs and discards anything this
     * listener throws.
     */
    @JvmStatic
    @Volatile
    var onHostState: ((HostState) -> Unit)? = null

    /**
     * Optional styling hook applied to the host's chrome views.
     */
    @JvmStatic
    @Volatile
    var chromeStyler: ((View, Chrome, Boolean) -> Unit)? = null

    @Volatile
    internal var stereoNightChanged: (() -> Unit)? = null

    @JvmStatic
    @Volatile
    var toastHandler: ((Context, CharSequence) -> Boolean)? = null

    @JvmStatic
    @Volatile
    var palette: ((Boolean) -> DiPlayPalette)? = null

    @JvmStatic
    @Volatile
    var waitingView: ((Context) -> View)? = null

    @JvmStatic
    @Volatile
    var wifiP2pStableIdentity: Boolean? = null

    /** Setting this notifies [stereoNightChanged]. */
    @Volatile
    var stereoNight: Boolean? = null
        set(value) {
            // The value is stored before the listener runs, so the listener reads the new value;
            // the listener runs on whichever thread assigns the property.
            field = value
            stereoNightChanged?.invoke()
        }

    /**
     * Copies the event with only the key code replaced, keeping times, action, repeat count, meta
     * state, device, scan code, flags and source. Keys absent from keyRemap return the original
     * event object. For example, with keyRemap mapping code A to code B, an A key-down event
     * becomes a B key-down event.
     */
    internal fun remapKey(event: KeyEvent): KeyEvent =
        keyRemap[event.keyCode]?.let { code ->
            KeyEvent(
                event.downTime,
                event.eventTime,
                event.action,
                code,
                event.repeatCount,
                event.metaState,
                event.deviceId,
                event.scanCode,
                event.flags,
                event.source
            )
        } ?: event

    fun showToast(context: Context, text: CharSequence, duration: Int) {
        // An Android Toast is shown when no handler is set or the handler returns false; returning
        // true means the host displayed the text itself and duration goes unused.
        if (toastHandler?.invoke(context, text) != true) {
            Toast.makeText(context, text, duration).show()
        }
    }

    internal fun styleChrome(root: View?, chrome: Chrome, night: Boolean) {
        // A null root skips the styler, so the styler only receives non-null views.
        if (root != null) chromeStyler?.invoke(root, chrome, night)
    }

    fun homeIntent(context: Context, page: String? = null): Intent {
        // Targets whatever homeActivity holds at call time; the "page" extra is added only when
        // page is non-null.
        return Intent(context, homeActivity).apply {
            page?.let { putExtra("page", it) }
        }
    }

    fun selectPhone(context: Context, address: String, name: String) {
        DiPlayPreferences.savePhone(context, address, name)
    }

    fun selectedPhoneAddress(context: Context): String? =
        DiPlayPreferences.phoneAddress(context)

    /**
     * Runs DiPlayBootstrap.ensure with the stored MFi target and returns the exception it throws,
     * or null when it completes.
     */
    fun authenticationError(context: Context): Throwable? =
        runCatching { DiPlayBootstrap.ensure(context, AirPlayPersistence.loadMfiTarget(context)) }
            .exceptionOrNull()

    /**
     * Not volatile itself; both accessors read and write VehicleIntegrations.enabled directly.
     */
    @JvmStatic
    var vehicleIntegrations: Boolean
        get() = VehicleIntegrations.enabled
        set(value) {
            VehicleIntegrations.enabled = value
        }

    fun hasSession(): Boolean = HostSessions.hasSession()

    fun stopSession(completion: () -> Unit = {}) {
        HostSessions.stop(completion)
    }

    fun retryNow(): Boolean = HostSessions.retryNow()

    fun setInterfaceSizeLive(widthMm: Int): Boolean =
        HostSessions.setInterfaceSizeLive(widthMm)

    /**
     * Null when there is no background session, no controller or no now-playing snapshot.
     */
    fun phonePlaying(): Boolean? =
        CarPlayBackgroundSession.snapshot()?.controller?.nowPlayingSnapshot()?.playing

    /**
     * Returns false when no session or controller exists, as well as when the controller reports
     * false.
     */
    fun requestSiri(): Boolean = CarPlayBackgroundSession.snapshot()?.controller?.requestSiri() == true

    /**
     * Sends media button code 1 through the session controller, with the same false result when no
     * session or controller is present.
     */
    fun pressPlay(): Boolean =
        CarPlayBackgroundSession.snapshot()?.controller?.sendMediaButton(1) == true

    internal fun publishHostState(state: HostState) {
        // Listener exceptions are logged under the CarLink-CarPlayHost tag instead of reaching the
        // caller.
        runCatching { onHostState?.invoke(state) }
            .onFailure { Log.w("CarLink-CarPlayHost", "host state listener failed", it) }
    }
}
