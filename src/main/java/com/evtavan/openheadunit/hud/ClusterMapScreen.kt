/*
 * Shows the phone's projected map stream on a secondary cluster display through an Android
 * Presentation whose TextureView is fed by the shared cluster video decoder. The companion object
 * holds one live window, `current`, plus the SurfaceTexture and Surface the decoder draws into, so
 * a window can be closed and reopened on another display without restarting the decoder. show()
 * picks the display and tries each window owner in turn, and closeWindow() and dismiss() tear
 * things down. A usage-based monitor and the meter broadcasts drive visibility, layer moves and,
 * when `jaecoo` is set, the J8 well placement. An optional turn card is refreshed from
 * DashboardGuidance every half second while the window is started.
 */
package com.evtavan.openheadunit.hud

import android.app.Presentation
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.aap.J8Live
import com.evtavan.openheadunit.aap.JaecooClusterMusic
import com.evtavan.openheadunit.aap.protocol.messages.ClusterDisplayServices
import com.evtavan.openheadunit.decoder.VideoDecoder
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.AppPermissions

import java.lang.ref.WeakReference

/**
 * Shows the projected map on the car's instrument cluster display, optionally with a
 * turn card on top of it.
 */
class ClusterMapScreen(
    context: Context,
    display: Display,
    private val profile: ClusterMapConfig.Profile,
) : Presentation(context, display) {

    /**
     * Filled in onCreate from the settings; null means no known window, and the map then fills the
     * display.
     */
    private var mapWindow: ClusterMapConfig.Window? = null
    /**
     * Created only when `jaecoo` is off and the turn-card overlay setting is on; its presence also
     * decides whether the guidance tick runs.
     */
    private var turnCard: ClusterTurnCardView? = null
    /** Re-crops the running map; see [refreshJ8Map]. */
    private var recrop: (() -> Unit)? = null
    /**
     * Read once per instance and used throughout to choose the J8 transparent, untouchable,
     * well-placed layout over the clipped-window layout.
     */
    private val jaecoo = JaecooClusterMusic.isSupported(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every GUIDANCE_TICK_MS (500 ms) until onStop removes it, so the card updates
     * at about 2 Hz only while the window is started.
     */
    private val guidanceTick = object : Runnable {
        override fun run() {
            turnCard?.setGuidance(DashboardGuidance.current())
            handler.postDelayed(this, GUIDANCE_TICK_MS)
        }
    }
    /**
     * Kept so setMapVisible can hide everything, map and card alike, through the root's alpha.
     */
    private var contentRoot: FrameLayout? = null
    private var mapTexture: TextureView? = null

    /** Whether the J8 map sits in the well rather than filling the screen. */
    private var j8WellVisible = true
    /**
     * Builds the view tree once: a background choice, the map (addMap), then the card on top,
     * because later FrameLayout children draw over earlier ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val settings = App.provide(context).settings
        val mapWindow = ClusterDisplayServices.window(context, settings)
        this.mapWindow = mapWindow

        val root = FrameLayout(context)
        // Only a window that doesn't cover the whole cluster gets the map's own clip area.
        val sideWindow = mapWindow?.takeIf { !it.fullMap }
        if (sideWindow != null || jaecoo) {
            // The rest of the cluster stays visible around the map.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            root.setBackgroundColor(Color.TRANSPARENT)
        } else {
            root.setBackgroundColor(Color.BLACK)
        }

        if (jaecoo) {
            // The map takes no input, so touches reach the cluster beneath it.
            window?.addFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }

        addMap(root, sideWindow)
        if (!jaecoo && settings.clusterTurnCardOverlay) {
            val card = ClusterTurnCardView(context)
            card.visibility = View.GONE
            // Night mode falls back to false when no window is known, whatever the theme setting
            // says.
            card.setPlan(mapWindow)
            card.setNightMode(
                mapWindow?.let {
                    ClusterMapConfig.dark(ClusterDisplayServices.theme(card.context, settings))
                } ?: false
            )
            turnCard = card
            root.addView(card, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        // Set only after all children are added.
        setContentView(root)
        contentRoot = root

        AppLog.i(
            "ClusterMap: map on ${display.name} window=$mapWindow " +
                "card=${turnCard != null}"
        )
    }

    /**
     * Registers this instance as the target of meter broadcasts and applies the last mode at once,
     * because a mode may have arrived before the window existed.
     */
    override fun onStart() {
        super.onStart()
        if (jaecoo) {
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            activeJ8Screen = this
            applyJ8Mode()
        }
        if (turnCard != null) {
            handler.post(guidanceTick)
        }
    }

    override fun onStop() {
        // Cleared only if it still points here, since a newer window may already have replaced
        // this one.
        if (activeJ8Screen === this) activeJ8Screen = null
        handler.removeCallbacks(guidanceTick)
        super.onStop()
    }

    /** Places the J8 map according to the last meter mode. */
    private fun applyJ8Mode() {
        // Does nothing until addMap has stored the texture, which happens only on the `jaecoo`
        // path.
        val texture = mapTexture ?: return
        val mode = meterMode
        val window = when (mode) {
            "well" -> ClusterMapConfig.j8Well
            "hidden" -> null
            else -> ClusterMapConfig.Window(0, 0, ClusterMapConfig.PANEL_WIDTH, ClusterMapConfig.PANEL_HEIGHT, fullMap = true)
        }
        val stateLabel = when (mode) {
            "well" -> "колодец"
            "hidden" -> "карта скрыта"
            else -> "полный экран"
        }
        // Published for display elsewhere as the mode label followed by where the mode came from.
        J8Live.meterMode = "$stateLabel · $meterSource"
        texture.alpha = if (window == null) 0f else 1f
        window?.let {
            // Changing this flag switches applyCrop between the well matrix and the zoomed crop
            // matrix on the next crop.
            j8WellVisible = !it.fullMap
            texture.layoutParams = j8Layout(it)
        }
    }

    /**
     * Full-map windows simply match the parent. Wells are placed from the settings' offsets and
     * padding, then scaled from panel coordinates to the real display with integer division. For
     * example, on a 1280x480 display a placed well at left 100 with width 600 gives width
     * 1280*600/1920 = 400 and leftMargin 128000/1920 = 66. Sizes are clamped to at least 1 pixel.
     */
    private fun j8Layout(window: ClusterMapConfig.Window): FrameLayout.LayoutParams {
        if (window.fullMap) {
            return FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        val panel = sizeOf(display)
        val settings = App.provide(context).settings
        val placed = ClusterMapConfig.placedJ8Well(
            settings.j8WellOffsetX, settings.j8WellOffsetY, settings.j8WellPadding
        )
        val width = (panel.x * placed.width / ClusterMapConfig.PANEL_WIDTH).coerceAtLeast(1)
        val height = (panel.y * placed.height / ClusterMapConfig.PANEL_HEIGHT).coerceAtLeast(1)
        return FrameLayout.LayoutParams(width, height, Gravity.TOP or Gravity.LEFT).apply {
            // The well is given in 1920x720 coordinates; scale both axes to the panel.
            leftMargin = panel.x * placed.left / ClusterMapConfig.PANEL_WIDTH
            topMargin = panel.y * placed.top / ClusterMapConfig.PANEL_HEIGHT
        }
    }

    /** Whether the live map fills the cluster; null without a known window. */
    val fullMapLayer: Boolean?
        get() = mapWindow?.fullMap

    /**
     * Only writes alpha when it differs, because onClusterState calls this on every monitor
     * report.
     */
    fun setMapVisible(visible: Boolean) {
        val root = contentRoot ?: return
        val alpha = if (visible) 1f else 0f
        if (root.alpha != alpha) root.alpha = alpha
    }

    /**
     * Builds one TextureView and places it in one of three layouts: the J8 well, the whole
     * display, or a black clip frame cut out at the side window. The surface listener hands any
     * new SurfaceTexture to the companion and the decoder, so a later window can reuse it.
     */
    private fun addMap(root: FrameLayout, window: ClusterMapConfig.Window?) {
        val texture = TextureView(context).apply {
            if (jaecoo) isOpaque = false
        }
        if (jaecoo) {
            // Captures this texture so refreshJ8Map can redo the crop at its current size after
            // the zoom, offset or position settings change.
            recrop = { applyCrop(texture, texture.width, texture.height) }
        }
        texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                // Buffers match the codec's frame size; the view's transform then maps that frame
                // onto the view's size.
                st.setDefaultBufferSize(profile.codecWidth, profile.codecHeight)
                applyCrop(texture, width, height)
                val s = Surface(st)
                // Stored in the companion rather than the instance, so the surface outlives this
                // Presentation when a layer move keeps it.
                sharedTexture = st
                sharedSurface = s
                AppLog.i("ClusterMap: surface ready ${width}x$height on display ${display.displayId}:${display.name}")
                decoder().setSurface(s)
                // A newly attached surface needs a fresh keyframe before decoded frames can be
                // shown on it.
                requestKeyframe(context)
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
                applyCrop(texture, width, height)
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

            // A window closed to move layers hands its surface on to the next one.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean =
                if (keepSurface && st === sharedTexture) {
                    AppLog.i("ClusterMap: keeping the map's surface for the next window")
                    // Returning false leaves the SurfaceTexture alive and owned by the caller, so
                    // the next window can attach it with setSurfaceTexture.
                    false
                } else {
                    AppLog.i("ClusterMap: surface destroyed")
                    // The texture is not released here because returning true lets TextureView
                    // release it itself. Only the Surface is released and the decoder is stopped,
                    // and the stop happens only if that Surface is still its current one.
                    releaseSharedSurface("dashboard surface destroyed", false)
                    true
                }
        }

        // A kept texture means a previous window was closed with preserveSurface, so this view
        // takes over the running decoder's output instead of waiting for a new surface.
        val kept = sharedTexture
        if (kept != null) {
            // Re-apply the crop whenever the new window actually lands on its display.
            texture.setSurfaceTexture(kept)
            texture.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
                applyCrop(texture, r - l, b - t)
            }
            AppLog.i("ClusterMap: map moved to ${display.name} with the running decoder")
        }

        if (jaecoo) {
            mapTexture = texture
            // Starts at the well layout; onStart then calls applyJ8Mode to apply the saved or
            // broadcast mode.
            root.addView(texture, j8Layout(ClusterMapConfig.j8Well))
            return
        }

        if (window == null) {
            // No side window: the map fills the whole display.
            root.addView(texture, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            return
        }

        // The 1920x720 stream is moved within the window by the measured amounts.
        val (dx, dy) = ClusterMapConfig.mapOffset(window)
        val clip = FrameLayout(context).apply {
            clipChildren = true
            setBackgroundColor(Color.BLACK)
        }
        root.addView(
            clip,
            FrameLayout.LayoutParams(window.width, window.height).apply {
                gravity = Gravity.TOP or Gravity.START
                leftMargin = window.left
                topMargin = window.top
            }
        )
        clip.addView(
            texture,
            FrameLayout.LayoutParams(ClusterMapConfig.PANEL_WIDTH, ClusterMapConfig.PANEL_HEIGHT).apply {
                gravity = Gravity.TOP or Gravity.START
                leftMargin = dx - window.left
                topMargin = dy - window.top
            }
        )
    }

    /**
     * Skips zero sizes, which occur before layout. The matrix source is chosen by case: the J8
     * well, the J8 full map with its zoom and left offset, or the profile's default crop. The four
     * values are used as scale x, scale y, translate x and translate y, with the translation
     * applied after the scale.
     */
    private fun applyCrop(texture: TextureView, width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val settings = App.provide(context).settings
        val m = when {
            jaecoo && j8WellVisible ->
                ClusterMapConfig.j8WellMatrix(width, height, settings.j8WellPosition)
            jaecoo ->
                ClusterMapConfig.cropMatrix(profile, width, height, settings.j8MapZoom, settings.j8MapLeft)
            else -> ClusterMapConfig.cropMatrix(profile, width, height)
        }
        texture.setTransform(Matrix().apply {
            setScale(m[0], m[1])
            postTranslate(m[2], m[3])
        })
    }

    /**
     * One decoder shared by all instances; only its surface changes between windows.
     */
    private fun decoder(): VideoDecoder = App.provide(context).clusterVideoDecoder

    companion object {
        private const val DILINK4_NAME = "fission_bg_xdjaVirtualSurface"
        private const val DILINK5_BASE = "fission_bg_XDJAScreenProjection"
        private const val GUIDANCE_TICK_MS = 500L
        private const val METER_ACTION = "desay.broadcast.map.meter.interaction"
        /**
         * The last meter mode; observeJ8Meter may overwrite it from storage or from a broadcast,
         * and it survives from one window to the next.
         */
        private var meterMode = "full"
        private var meterSource = "до первого сигнала"
        /**
         * Makes observeJ8Meter register its receiver at most once per process.
         */
        private var meterRegistered = false
        private var activeJ8Screen: ClusterMapScreen? = null
        private var j8DisplayManager: DisplayManager? = null
        /** The single Presentation driving the cluster, whatever display it sits on. */
        private var current: ClusterMapScreen? = null
        /** Holds the dashboard surface for as long as a map is driving it. */
        private var sharedTexture: SurfaceTexture? = null
        private var sharedSurface: Surface? = null
        /**
         * Weak so the companion doesn't keep a context alive; if it has been cleared,
         * releaseSharedSurface skips stopping the decoder.
         */
        private var decoderContext: WeakReference<Context>? = null
        /**
         * True only while closeWindow is dismissing a window for a layer move; the surface
         * listener reads it.
         */
        private var keepSurface = false
        /**
         * Typed Any and cast only on API P or later, so the monitor class isn't referenced on
         * older releases.
         */
        private var monitor: Any? = null

        /** The last known activity state, kept so that a Presentation created after the
         * monitor started still gets told where it stands. */
        private var clusterState: ClusterActivityState.Snapshot? = null
        /**
         * With lastMoveAt, remembers the last layer-move target so onClusterState doesn't repeat
         * the same move within MOVE_RETRY_MS.
         */
        private var lastMoveTo: Boolean? = null
        private var lastMoveAt = 0L

        /** How long a move to the same layer is not repeated. */
        private const val MOVE_RETRY_MS = 10_000L

        /**
         * Reopens the map when displays come and go. show() returns early if a window is already
         * showing, so an added display only matters when there is none. A removed display matters
         * only if it is the current window's display.
         */
        private val displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
                showContext?.get()?.let { show(it) }
            }

            override fun onDisplayChanged(displayId: Int) {}

            override fun onDisplayRemoved(displayId: Int) {
                if (current?.display?.displayId == displayId) {
                    closeWindow(preserveSurface = false)
                    showContext?.get()?.let { show(it) }
                }
            }
        }

        /** Follows the cluster's meter broadcasts, restoring the last mode seen. */
        fun observeJ8Meter(context: Context) {
            // The saved mode is restored first, so a window shown before any broadcast arrives
            // still gets the last known placement.
            if (meterRegistered) return
            val app = context.applicationContext
            // Device-protected storage, so the mode can be read before the user unlocks the
            // device.
            val prefs = app.createDeviceProtectedStorageContext()
                .getSharedPreferences("j8-meter", Context.MODE_PRIVATE)
            prefs.getString("mode", null)?.let {
                meterMode = it
                meterSource = "сохранённый режим"
            }

            fun accept(intent: Intent) {
                if (intent.action != METER_ACTION) return
                // Missing extras default to area 1, status 0 and no close-all; j8Window returns
                // null for hidden, a full-map window for full, and otherwise a well.
                val slot = ClusterMapConfig.j8Window(
                    intent.getIntExtra("map_area", 1),
                    intent.getIntExtra("map_status", 0),
                    intent.getBooleanExtra("close_all_variants", false)
                )
                meterMode = when {
                    slot == null -> "hidden"
                    slot.fullMap -> "full"
                    else -> "well"
                }
                meterSource = "сигнал приборки"
                // Saved on every broadcast so the mode survives restarts, then applied straight
                // away to the running J8 window, if any.
                prefs.edit().putString("mode", meterMode).apply()
                activeJ8Screen?.applyJ8Mode()
            }

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    accept(intent)
                }
            }
            // Registering for a sticky action returns the last sticky intent, if any, which is fed
            // through accept so the current mode applies immediately.
            val sticky = ContextCompat.registerReceiver(
                app, receiver, IntentFilter(METER_ACTION), ContextCompat.RECEIVER_EXPORTED
            )
            meterRegistered = true
            if (sticky != null) accept(sticky)
        }

        fun refreshJ8Window() {
            activeJ8Screen?.applyJ8Mode()
        }

        fun refreshJ8Map() {
            current?.recrop?.invoke()
        }

        /**
         * Stops the decoder first, and only if this Surface is its current one, so it stops
         * writing before the Surface is released. The texture is released only when the caller
         * owns it; releaseTexture false is for the case where TextureView releases it.
         */
        private fun releaseSharedSurface(reason: String, releaseTexture: Boolean = true) {
            val context = decoderContext?.get()
            val surface = sharedSurface
            if (surface != null && context != null) {
                App.provide(context).clusterVideoDecoder.stopIfCurrentSurface(surface, reason)
            }
            sharedSurface?.release()
            sharedSurface = null
            if (releaseTexture) {
                sharedTexture?.release()
            }
            sharedTexture = null
        }

        /**
         * Runs the monitor only once, only on API P or later, and only on firmware with a measured
         * layout and with usage access. Otherwise no state reports arrive and the map stays
         * visible regardless of the cluster card.
         */
        private fun startMonitor(context: Context) {
            if (monitor != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
            if (!ClusterMapConfig.measured(Build.FINGERPRINT)) return
            if (!DiLink51ClusterMonitor.hasAccess(context)) {
                AppLog.i("ClusterMap: no Usage access, so the map shows on every cluster card")
                return
            }
            monitor = DiLink51ClusterMonitor(context) { onClusterState(it) }.also { it.start() }
        }

        /**
         * Resets the cached state, the reported theme and the move memory, so a later session
         * starts from nothing.
         */
        private fun stopMonitor() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (monitor as? DiLink51ClusterMonitor)?.stop()
            }
            monitor = null
            clusterState = null
            ClusterMapConfig.reportedTheme = null
            lastMoveTo = null
        }

        /** Theme plus whether the map card is on screen, from the foreground report. */
        private fun onClusterState(state: ClusterActivityState.Snapshot) {
            // Logs only changes, but always stores the state so a window shown later can replay
            // it.
            if (state != clusterState) {
                AppLog.i(
                    "ClusterMap: cluster theme=${state.theme} map card visible=${state.mapVisible}"
                )
            }
            clusterState = state
            ClusterMapConfig.reportedTheme = state.theme
            val active = current ?: return
            val layer = active.fullMapLayer

            // True when the theme is MAP, false for any other theme, and null when no theme is
            // reported, which skips the layer check.
            val wantMap = state.theme?.let { it == ClusterMapConfig.Theme.MAP }
            // A mismatch between the window's layer and the wanted one hides the map and moves it.
            // For example, after a move at t=0 to the map layer, a report at 4000 ms asking for
            // the same layer returns early, while one at 12000 ms moves again.
            if (layer != null && wantMap != null && layer != wantMap) {
                active.setMapVisible(false)
                val now = SystemClock.elapsedRealtime()
                if (lastMoveTo == wantMap && now - lastMoveAt < MOVE_RETRY_MS) return
                lastMoveTo = wantMap
                lastMoveAt = now
                AppLog.i(
                    "ClusterMap: the cluster switched to ${state.theme}; " +
                        "moving the map to its layer"
                )
                moveLayer()
                return
            }

            // Layers already match or are unknown, so only visibility is decided, from the theme,
            // the card flag and the layer.
            active.setMapVisible(
                ClusterMapConfig.shownOnLayer(state.theme, state.mapVisible, layer)
            )
        }

        /** One way of putting the surface on a screen, in order of preference. */
        private enum class Owner { OVERLAY, APP, SCREEN }
        private var currentOwner: Owner? = null

        private var showContext: WeakReference<Context>? = null

        /** Reopens the map on the display that matches the cluster's layer, keeping its surface. */
        private fun moveLayer() {
            val context = showContext?.get() ?: return
            closeWindow(preserveSurface = true)
            show(context)
        }

        /**
         * Saves the contexts even when it returns early, so display events and layer moves can
         * retry later. The listener is registered once and only when `jaecoo` is set. Then it
         * tries the owners in order and keeps the first window whose show() doesn't throw.
         */
        fun show(context: Context) {
            showContext = WeakReference(context)
            val appContext = context.applicationContext
            decoderContext = WeakReference(appContext)
            val settings = App.provide(context).settings
            if (!settings.clusterMapEnabled) return
            if (current?.isShowing == true) return

            if (j8DisplayManager == null && JaecooClusterMusic.isSupported(context)) {
                j8DisplayManager = appContext.getSystemService(DisplayManager::class.java)
                    ?.also { it.registerDisplayListener(displayListener, Handler(Looper.getMainLooper())) }
            }
            val display = findDisplay(context) ?: run {
                AppLog.w(
                    "ClusterMap: no dashboard display among ${describeDisplays(context)}"
                )
                return
            }
            if (!ClusterMapConfig.measured(Build.FINGERPRINT)) {
                AppLog.i(
                    "ClusterMap: no measured layout for this firmware; " +
                        "using ${display.name} of ${describeDisplays(context)}"
                )
            }

            val profile = ClusterDisplayServices.profile(context, settings)

            // Overlay is tried first, and only with overlay permission on API O or later; the
            // app-context and caller-context windows are always tried after it.
            val owners = buildList {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppPermissions.isOverlayGranted(appContext)) {
                    add(Owner.OVERLAY)
                }
                add(Owner.APP)
                add(Owner.SCREEN)
            }
            for (owner in owners) {
                // Only the screen-owned window is tied to the caller's context.
                val windowContext = if (owner == Owner.SCREEN) context else appContext
                // A new Presentation per attempt, because a refused window is dismissed and thrown
                // away.
                val instrument = ClusterMapScreen(windowContext, display, profile)
                if (owner == Owner.OVERLAY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    instrument.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                }
                val shown = runCatching { instrument.show() }.onFailure {
                    AppLog.w("ClusterMap: $owner window refused on ${display.name}: ${it.message}")
                }
                if (shown.isSuccess) {
                    current = instrument
                    currentOwner = owner
                    val caveat = when (owner) {
                        // The caveat only goes into the log.
                        Owner.SCREEN -> " (closes when DiAuto's screen is hidden)"
                        Owner.APP -> ""
                        Owner.OVERLAY -> ""
                    }
                    AppLog.i("ClusterMap: shown as $owner window$caveat")
                    startMonitor(appContext)
                    // Replays the last monitor state so the new window gets the right visibility
                    // and layer at once.
                    clusterState?.let(::onClusterState)
                    return
                }
                runCatching { instrument.dismiss() }
            }
        }

        /**
         * Only a window tied to the caller's context is closed here; overlay and app windows stay
         * up.
         */
        fun onScreenHidden() {
            if (currentOwner == Owner.SCREEN) {
                closeWindow(preserveSurface = false)
                releaseSharedSurface("DiAuto's screen hidden")
            }
        }

        /**
         * Clears showContext first so that closing and display events don't reopen the map, then
         * frees the window, surface and monitor.
         */
        fun dismiss() {
            j8DisplayManager?.unregisterDisplayListener(displayListener)
            j8DisplayManager = null
            showContext = null
            closeWindow(preserveSurface = false)
            releaseSharedSurface("session ended")
            stopMonitor()
        }

        /**
         * keepSurface is set only around dismiss, so that only a surface destroyed during this
         * dismiss is kept; a failing dismiss is ignored.
         */
        private fun closeWindow(preserveSurface: Boolean) {
            keepSurface = preserveSurface
            current?.let { runCatching { it.dismiss() } }
            keepSurface = false
            current = null
            currentOwner = null
        }

        fun requestKeyframe(context: Context) {
            App.provide(context).commManager.requestClusterKeyframe()
        }

        /**
         * With `jaecoo`, it takes the largest valid non-default presentation display, comparing
         * width times height as Long. On measured firmware, it takes the display named for the
         * theme's layer: suffix _0 for MAP and _1 otherwise. Elsewhere it falls back through an
         * exact name, a name ending _0, any matching name, and finally the other name at 1920x720
         * or 1280x480. It returns null when none match.
         */
        fun findDisplay(context: Context): Display? {
            val manager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
            val displays = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) ?: return null
            if (JaecooClusterMusic.isSupported(context)) {
                // The biggest valid secondary display.
                return displays
                    .filter { it.isValid && it.displayId != Display.DEFAULT_DISPLAY }
                    .maxByOrNull { d ->
                        val size = sizeOf(d)
                        size.x.toLong() * size.y
                    }
            }
            if (ClusterMapConfig.measured(Build.FINGERPRINT)) {
                val theme = ClusterDisplayServices.theme(context, App.provide(context).settings)
                val layer = if (theme == ClusterMapConfig.Theme.MAP) {
                    "shared_${DILINK5_BASE}_0"
                } else {
                    "shared_${DILINK5_BASE}_1"
                }
                return displays.firstOrNull { it.name == layer }
            }
            return displays.firstOrNull { it.name == DILINK5_BASE }
                ?: displays.firstOrNull { it.name.contains(DILINK5_BASE) && it.name.endsWith("_0") }
                ?: displays.firstOrNull { it.name.contains(DILINK5_BASE) }
                ?: displays.firstOrNull { d ->
                    val size = sizeOf(d)
                    d.name == DILINK4_NAME &&
                        (size.x == 1920 && size.y == 720 || size.x == 1280 && size.y == 480)
                }
        }

        /**
         * One entry per display as id, name and real size; empty when the service is missing.
         */
        fun describeDisplays(context: Context): String {
            val manager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            return manager?.displays?.joinToString { d ->
                val s = sizeOf(d)
                "${d.displayId}:${d.name} ${s.x}x${s.y}"
            } ?: ""
        }

        private fun sizeOf(display: Display): Point = Point().also { display.getRealSize(it) }
    }
}
