package com.evtavan.openheadunit.aap

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.HostIntegration
import com.evtavan.openheadunit.R
import com.evtavan.openheadunit.aap.protocol.messages.VideoFocusEvent
import com.evtavan.openheadunit.connection.CommManager
import com.evtavan.openheadunit.decoder.VideoDecoder
import com.evtavan.openheadunit.hud.ClusterMapScreen
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.Settings
import kotlinx.coroutines.launch

/** The projection screen: the phone's video, the loading / reconnecting overlay and the exit menu. */
class AapProjectionActivity : ComponentActivity(), SurfaceHolder.Callback {

    class ExitOption(val title: CharSequence?, val titleResId: Int, val iconResId: Int, val iconColor: Int)

    private val component by lazy { App.provide(this) }
    val commManager: CommManager get() = component.commManager
    val settings: Settings get() = component.settings
    val videoDecoder: VideoDecoder get() = component.videoDecoder

    val watchdogHandler = Handler(Looper.getMainLooper())
    val exitRunnable = Runnable {
        AppLog.i("AapProjectionActivity: the session did not come back; leaving.")
        finish()
    }
    val videoWatchdogRunnable: Runnable = VideoWatchdogRunnable(this)

    var redrawingForShape = false
    var isSurfaceSet = false
        private set
    var warmRelaunchCycleSpent = false
        private set
    var lastVideoFocusRequestMs = 0L

    private lateinit var overlay: FrameLayout
    private lateinit var overlayText: TextView
    private lateinit var surfaceView: SurfaceView
    private var exitDialog: AlertDialog? = null
    val firstFrameListener = { runOnUiThread { hideLoadingOverlay(overlay) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        surfaceView = SurfaceView(this).also { it.holder.addCallback(this) }
        root.addView(surfaceView, FrameLayout.LayoutParams(MATCH, MATCH))
        overlay = buildOverlay()
        root.addView(overlay, FrameLayout.LayoutParams(MATCH, MATCH))
        setContentView(root)
        HostIntegration.styleChrome(overlay, HostIntegration.Chrome.LOADING)
        videoDecoder.onFirstFrameListener = firstFrameListener
        lifecycleScope.launch { collectConnectionState() }
    }

    private fun buildOverlay(): FrameLayout {
        val content = LinearLayout(this).apply {
            id = R.id.loading_default_content
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ProgressBar(context))
            overlayText = text(R.id.overlay_text, getString(R.string.carlink_setup_pair_cable_waiting), 22f)
            addView(overlayText)
            addView(text(R.id.loading_custom_text, "", 18f).apply { visibility = View.GONE })
            addView(text(R.id.overlay_detail, "", 16f).apply { visibility = View.GONE })
            addView(Button(context).apply {
                id = R.id.disconnect_button
                setText(R.string.carlink_home_disconnect)
                setOnClickListener { stopSession() }
            })
        }
        return FrameLayout(this).apply {
            id = R.id.loading_overlay
            setBackgroundColor(Color.BLACK)
            addView(content, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        }
    }

    private fun text(viewId: Int, value: String, size: Float) = TextView(this).apply {
        id = viewId
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        holder.surface?.let(::attachSurface)
    }

    /** Puts the video on [surface]; the transport starts here when the session is already negotiated. */
    fun attachSurface(surface: Surface) {
        videoDecoder.setSurface(surface)
        isSurfaceSet = true
        if (ProjectionWatchdogPolicy.isSessionLive(commManager.connectionState.value)) commManager.startReading()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        isSurfaceSet = false
        holder.surface?.let { videoDecoder.stopIfCurrentSurface(it, "surface destroyed") }
    }

    fun hideLoadingOverlay(view: View) {
        view.visibility = View.GONE
    }

    fun showReconnectingOverlay() {
        overlayText.setText(R.string.carlink_home_transport_wireless)
        overlay.visibility = View.VISIBLE
    }

    fun hideReconnectingOverlay() {
        overlay.visibility = View.GONE
    }

    fun dismissExitDialog() {
        exitDialog?.dismiss()
        exitDialog = null
    }

    /** Re-checks the video shape once the transport runs: a shape change restarts the picture once. */
    fun scheduleShapeCheck() {
        watchdogHandler.postDelayed({
            if (isSurfaceSet && videoDecoder.lastFrameRenderedMs == 0L && !warmRelaunchCycleSpent) {
                warmRelaunchCycleSpent = true
                commManager.send(VideoFocusEvent(gain = true, unrequested = true))
            }
        }, SHAPE_CHECK_MS)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && !ProjectionKeyPolicy.shouldRouteBackKeyToProjection(settings.keyCodes, keyCode)) {
            showExitMenu()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showExitMenu() {
        val options = listOf(
            ExitOption(null, R.string.exit_dialog_stop, android.R.drawable.ic_menu_close_clear_cancel, Color.RED),
            ExitOption(HostIntegration.exitMenuHomeLabel, R.string.exit_dialog_background, android.R.drawable.ic_menu_revert, Color.WHITE),
        )
        val list = ListView(this).apply { adapter = ExitOptionAdapter(options, this@AapProjectionActivity) }
        val dialog = AlertDialog.Builder(this).setTitle(R.string.exit_dialog_title).setView(list).create()
        list.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            if (position == 0) stopSession() else startActivity(Intent(this, HostIntegration.homeActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        exitDialog = dialog
        dialog.show()
        dialog.window?.decorView?.let { HostIntegration.styleChrome(it, HostIntegration.Chrome.EXIT_MENU) }
    }

    private fun stopSession() {
        commManager.disconnect(userExit = true)
        finish()
    }

    override fun onStop() {
        super.onStop()
        ClusterMapScreen.onScreenHidden()
    }

    override fun onDestroy() {
        watchdogHandler.removeCallbacksAndMessages(null)
        if (videoDecoder.onFirstFrameListener === firstFrameListener) videoDecoder.onFirstFrameListener = null
        dismissExitDialog()
        super.onDestroy()
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        const val SHAPE_CHECK_MS = 1_500L
    }
}
