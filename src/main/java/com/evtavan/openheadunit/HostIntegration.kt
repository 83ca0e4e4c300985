package com.evtavan.openheadunit

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import com.evtavan.openheadunit.aap.WirelessTimeline
import com.evtavan.openheadunit.aap.WirelessTiming
import com.evtavan.openheadunit.main.MainActivity
import com.evtavan.openheadunit.utils.AppLog

/**
 * Hooks and settings for an app that embeds the projection engine.
 * Fields default to the engine's standard behavior; a host overwrites only what it wants.
 */
object HostIntegration {

    /** Which of the app's chrome overlays a host can restyle. */
    enum class Chrome {
        LOADING,
        RENDERER_BANNER,
        EXIT_MENU
    }

    /** Engine events a host may want to know about, delivered via [onEngineEvent]. */
    enum class EngineEvent {
        WIFI_OFF,
        P2P_OWNED_BY_OTHER,
        DFS_CHANNEL,
        BSSID_UNRESOLVED,
        BLUETOOTH_UNAVAILABLE,
        BT_CHANNEL_ACCEPTED,
        CREDENTIALS_SENT,
        POKE_ANSWERED_NO_ACCEPT,
        HANDSHAKE_BACKOFF,
        PHONE_WIFI_STATUS,
        SETTLE_TIMEOUT,
        STARVATION_ADVICE,
        LINK_READ_TIMEOUT,
        BOOT_LOOP_PAUSE,
        EXTERNAL_BLUETOOTH,
        EXTERNAL_MODULE_UNAVAILABLE,
        USB_PERMISSION_DENIED,
        FIRST_VIDEO_FRAME,
        SESSION_ENDED,
        HEAD_UNIT_SERVER_CLOSED,
        HEAD_UNIT_SERVER_STUCK,
        ORIENTATION_CHANGED,
        WIFI_DIRECT_GROUP_FAILED,
        QUICK_RECONNECT,
    }

    /** Activity treated as the app's home screen. */
    @JvmStatic
    @Volatile var homeActivity: Class<out Activity> = MainActivity::class.java

    /** Name shown for the app. */
    @JvmStatic
    @Volatile var appName: String = "Open Headunit"

    /** Foreground-service notification channel name and the MediaSession tag. */
    @JvmStatic
    @Volatile var serviceChannelName: String = "Headunit Service"
    @JvmStatic
    @Volatile var mediaSessionTag: String = "HeadunitRevived"

    @JvmStatic
    @Volatile var stickyService: Boolean = true
    @JvmStatic
    @Volatile var restartOnTaskRemoved: Boolean = true
    @JvmStatic
    @Volatile var claimHiddenBottomStrip: Boolean = true

    /**
     * Intercept toasts. Return true if consumed.
     */
    @JvmStatic
    @Volatile
    var toastHandler: ((Context, CharSequence, Boolean) -> Boolean)? = null

    /** Receives every [EngineEvent] passed to [engineEvent], with an optional detail string. */
    @JvmStatic
    @Volatile
    var onEngineEvent: ((Context?, EngineEvent, String?) -> Unit)? = null

    /** Host-supplied density (DPI) computation. */
    @JvmStatic
    @Volatile
    var automaticDensityDpi: ((smallestScreenWidthDp: Int, sysinfoDpi: Int, currentDpi: Int) -> Int?)? = null

    @JvmStatic
    @Volatile
    var turningScreen: Boolean = false

    @JvmStatic
    @Volatile
    var turningHighResStream: Boolean = false
    @JvmStatic
    @Volatile
    var turnSizeFactor: Float = 1.0f
    @JvmStatic
    @Volatile
    var relayoutTurningScreen: (() -> Unit)? = null
    @JvmStatic
    @Volatile
    var openCarScreen: (() -> Unit)? = null

    /** Label for the home entry of the exit menu; null keeps the default. */
    @JvmStatic
    @Volatile
    var exitMenuHomeLabel: String? = null

    @JvmStatic
    @Volatile
    var keepWifiDirectGroupOnStop: Boolean = false

    /** Playback PCM tap: audio type, data and sample count. */
    @JvmStatic
    @Volatile
    var playbackPcm: ((audioType: Int, data: ByteArray, samples: Int) -> Unit)? = null

    /** Microphone PCM tap: data and sample count. */
    @JvmStatic
    @Volatile
    var microphonePcm: ((data: ByteArray, samples: Int) -> Unit)? = null

    /** Notified whether the phone is playing audio. */
    @JvmStatic
    @Volatile
    var onPhonePlaying: ((playing: Boolean) -> Unit)? = null

    /**
     * Hardware media-button interceptor for "Learn Button" mode.
     * Return true to consume the event and stop default routing.
     */
    @Volatile
    var onLearnMediaButton: ((KeyEvent) -> Boolean)? = null

    /**
     * Style a chrome overlay. Does nothing unless a [chromeStyler] is installed.
     */
    fun styleChrome(root: View?, chrome: Chrome) {
        // A null root is dropped here, so the styler only ever receives a non-null View.
        if (root == null) return
        // The safe call reads the volatile field once. Unlike engineEvent, an exception thrown by
        // the styler is not caught and reaches the caller.
        chromeStyler?.invoke(root, chrome)
    }

    @JvmStatic
    @Volatile
    var chromeStyler: ((root: View, chrome: Chrome) -> Unit)? = null

    /** The engine's emit point: stamps the wireless timeline for some events, then fires the hook. */
    @JvmStatic
    fun engineEvent(context: Context?, kind: EngineEvent, detail: String? = null) {
        // The timeline stamp comes before the hook and does not depend on it, so these phases are
        // recorded even with no host hook installed or when the hook throws. Only these three
        // events are stamped; all others skip straight to the hook.
        when (kind) {
            EngineEvent.BT_CHANNEL_ACCEPTED ->
                WirelessTiming.mark(WirelessTimeline.Phase.PHONE_RFCOMM)
            EngineEvent.CREDENTIALS_SENT ->
                WirelessTiming.mark(WirelessTimeline.Phase.WIFI_INFO_RESPONSE)
            EngineEvent.FIRST_VIDEO_FRAME ->
                WirelessTiming.mark(WirelessTimeline.Phase.FIRST_FRAME)
            else -> {}
        }
        // Reads the volatile hook once into a local, so another thread clearing it after the null
        // check cannot cause a null call. With no hook installed, the method returns here, after
        // any timeline stamp.
        val hook = onEngineEvent ?: return
        // A host hook that throws an Exception is logged and swallowed, so the engine code that
        // emitted the event carries on. Errors are not caught.
        try {
            hook(context, kind, detail)
        } catch (e: Exception) {
            AppLog.w("HostIntegration: onEngineEvent($kind) failed: ${e.message}")
        }
    }

    @JvmStatic
    @Volatile
    var hostOwnsUsbSwitch: Boolean = false

    @JvmStatic
    @Volatile var usbOnlySession: Boolean = false

    /** Address of the phone in the current wireless session; null when there is none. */
    @Volatile var wirelessSessionAddress: String? = null
}
