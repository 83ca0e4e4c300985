package com.evvelin.xcertplay

import android.app.Activity
import android.app.Presentation
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.session.MediaSession
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.CarPlayStatusBus

/**
 * The CarPlay screen. It runs one [CarPlayController] at a time, keeps it in
 * [CarPlayBackgroundSession], shows the waiting view until the first frame, retries failed
 * attempts and reports its [CarPlayHostIntegration.HostState]s.
 */
open class CarPlayHostActivity : Activity(), HostSessions.Host {
    private val main = Handler(Looper.getMainLooper())
    private var controller: CarPlayController? = null
    private var mediaSession: MediaSession? = null
    private var attempt = 0
    private var night = false
    private lateinit var root: FrameLayout
    private lateinit var waiting: View
    private lateinit var statusLine: TextView
    private lateinit var menu: LinearLayout
    private var cluster: Presentation? = null
    private val retry = Runnable { startController() }
    private val seekHold = MediaSeekHold(main::postDelayed, main::removeCallbacks, { android.util.Log.i(TAG, it) })

    final override var ended = false
        private set

    private val statusListener: (CarPlayStatus?) -> Unit = { status -> runOnUiThread { onStatus(status) } }

    private val detachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)?.let { controller?.detached(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (CarPlayScreen.forwarded(this)) {
            ended = true
            return
        }
        requestedOrientation = if (CarPlayRotation.enabled) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        HarmanFullscreenCompat.apply(window)
        buildViews()
        CarPlayHostIntegration.stereoNightChanged = { runOnUiThread { applyChrome() } }
        HostSessions.opened(this)
        GeelyWheelKeys.start(this)
        GeelyClusterProjection.releaseStale(this)
        if (AirPlayPersistence.loadClusterMapEnabled(this)) GeelyClusterProjection.set(true, this)
        showCluster()
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(detachReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), RECEIVER_EXPORTED)
        } else {
            registerReceiver(detachReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
        }
        mediaSession = MediaSession(this, CarPlayHostIntegration.mediaSessionTag).apply {
            setCallback(CarPlayMediaCallback { usage, _ -> this@CarPlayHostActivity.controller?.sendMediaButton(usage) })
            isActive = true
        }
        CarPlayStatusBus.addListener(statusListener)
        CarPlayHostIntegration.authenticationError(this)?.let {
            statusLine.text = it.message
            CarPlayHostIntegration.publishHostState(CarPlayHostIntegration.HostState.AuthenticationUnavailable)
            return
        }
        startController()
    }

    private fun buildViews() {
        waiting = CarPlayHostIntegration.waitingView?.invoke(this) ?: View(this)
        statusLine = TextView(this).apply { gravity = Gravity.CENTER }
        val back = Button(this).apply {
            setText(R.string.back_to_diplay)
            setOnClickListener { startActivity(CarPlayHostIntegration.homeIntent(this@CarPlayHostActivity)) }
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(statusLine)
            addView(back)
        }
        menu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            if (CarPlayHostIntegration.MenuItem.SIDE_PANEL in CarPlayHostIntegration.menuItems) {
                addView(Button(context).apply {
                    setText(R.string.side_panel_full_screen)
                    // The picture takes the whole screen: the menu closes and the system bars hide.
                    setOnClickListener {
                        menu.visibility = View.GONE
                        HarmanFullscreenCompat.apply(window)
                    }
                })
            }
            if (CarPlayHostIntegration.MenuItem.HOME in CarPlayHostIntegration.menuItems) {
                addView(Button(context).apply {
                    setText(R.string.back_to_diplay)
                    setOnClickListener { startActivity(CarPlayHostIntegration.homeIntent(this@CarPlayHostActivity)) }
                })
            }
        }
        root = FrameLayout(this).apply {
            addView(waiting)
            // Below the waiting view's centred line, so neither covers the other.
            addView(content, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            addView(menu, FrameLayout.LayoutParams(-2, -2, Gravity.END))
        }
        setContentView(root)
        applyChrome()
    }

    /** The cluster display shows the map (the cluster video) or player, and the speedometer, as set. */
    private fun showCluster() {
        val map = AirPlayPersistence.loadClusterMapEnabled(this)
        if (!map && !AirPlayPersistence.loadClusterSpeedometerEnabled(this)) return
        val display = (getSystemService(DISPLAY_SERVICE) as DisplayManager)
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull() ?: return
        cluster = Presentation(this, display).apply {
            setContentView(FrameLayout(context).apply {
                if (map) addView(ClusterDashboardView(context, TextureView(context)))
                addView(ClusterSpeedometerView(context))
            })
            show()
        }
    }

    private fun applyChrome() {
        night = CarPlayHostIntegration.stereoNight
            ?: (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        val colors = WaitingScreenColors.of(night)
        root.setBackgroundColor(colors.background)
        statusLine.setTextColor(colors.text)
        CarPlayHostIntegration.styleChrome(root, CarPlayHostIntegration.Chrome.WAITING, night)
        CarPlayHostIntegration.styleChrome(menu, CarPlayHostIntegration.Chrome.MENU, night)
    }

    private fun startController() {
        if (ended) return
        controller?.stop()
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        val wireless = device == null && AirPlayPersistence.loadWirelessEnabled(this)
        val next = CarPlayController(applicationContext, wireless, device) { runOnUiThread { onFirstFrame() } }
        controller = next
        CarPlayBackgroundSession.store(
            next, next.sink, window.decorView.width, window.decorView.height, this,
            @Suppress("DEPRECATION") CarPlaySessionDisplay(windowManager.defaultDisplay.displayId, resources.displayMetrics.densityDpi),
        ) { done -> runOnUiThread { end(done) } }
        next.start()
    }

    private fun onFirstFrame() {
        if (ended) return
        attempt = 0
        waiting.visibility = View.GONE
        CarPlayBackgroundSession.active = true
        CarPlayHostIntegration.publishHostState(CarPlayHostIntegration.HostState.FirstFrame)
    }

    private fun onStatus(status: CarPlayStatus?) {
        if (ended || status == null) return
        LastConnectionProblem.follow(this, status)
        when (status) {
            is CarPlayStatus.HotspotReady -> CarPlayBackgroundSession.hotspotReady = status
            is CarPlayStatus.Failed -> {
                val wireless = AirPlayPersistence.loadWirelessEnabled(this) && intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) == null
                statusLine.setText(
                    ConnectionFailureGuidance.message(status, wireless, AirPlayPersistence.loadWirelessHotspotMode(this)),
                )
                if (!status.wifiResetRequired) {
                    attempt++
                    main.postDelayed(retry, RETRY_MILLIS)
                    CarPlayHostIntegration.publishHostState(
                        CarPlayHostIntegration.HostState.Retrying(attempt, null, RETRY_MILLIS, status, status.message),
                    )
                }
            }
            is CarPlayStatus.IphoneNotListed -> statusLine.setText(ConnectionProblem.UsbNotListed(status.nonHubDeviceListed).line())
            CarPlayStatus.ControlEnded -> end {}
            // The other steps have no user text.
            else -> statusLine.text = null
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = CarPlayHostIntegration.remapKey(event)
        if (key.keyCode == KeyEvent.KEYCODE_MENU) {
            if (key.action == KeyEvent.ACTION_UP) menu.visibility = if (menu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            return true
        }
        com.evvelin.xcertplay.airplay.CarPlayMediaButton.longPressSeekKeys.seekFor(key.keyCode)?.let { index ->
            seekHold.onKey(index, KeyEvent.keyCodeToString(key.keyCode), key, { false }, { controller })
            return true
        }
        val usage = com.evvelin.xcertplay.airplay.CarPlayMediaButton.forKeyCode(key.keyCode, false)
            ?: return super.dispatchKeyEvent(key)
        if (key.action == KeyEvent.ACTION_DOWN && key.repeatCount == 0) controller?.sendMediaButton(usage)
        return true
    }

    override fun end(done: () -> Unit) {
        if (ended) return done()
        ended = true
        main.removeCallbacks(retry)
        controller?.let {
            it.stop()
            CarPlayBackgroundSession.clear(it)
        }
        controller = null
        mediaSession?.release()
        CarPlayHostIntegration.stereoNightChanged = null
        CarPlayStatusBus.removeListener(statusListener)
        // A later session must not replay this one's last status.
        CarPlayStatusBus.publish(null)
        HostSessions.closed(this)
        if (!isFinishing) finish()
        done()
    }

    override fun retryNow(): Boolean {
        if (ended) return false
        main.removeCallbacks(retry)
        startController()
        return true
    }

    override fun onDestroy() {
        CarPlayScreen.destroyed(this)
        runCatching { unregisterReceiver(detachReceiver) }
        GeelyWheelKeys.stop()
        cluster?.dismiss()
        if (AirPlayPersistence.loadClusterProjectionHeld(this)) GeelyClusterProjection.set(false, this)
        end {}
        super.onDestroy()
    }

    private companion object {
        const val TAG = "DiPlay"
        const val RETRY_MILLIS = 3_000L
    }
}

/** The CarPlay screen in the task it was started from. */
class SameTaskCarPlayHostActivity : CarPlayHostActivity()
