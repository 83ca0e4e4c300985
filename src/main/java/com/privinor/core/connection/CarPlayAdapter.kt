package com.privinor.core.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport
import com.privinor.core.detect.ExternalBluetoothProbe
import com.privinor.core.detect.HeadUnitDetector
import com.privinor.core.detect.UsbAttachTimes
import com.privinor.core.diagnostics.EventLog
import com.privinor.core.diagnostics.InterfaceIpv6
import com.privinor.core.settings.VehicleProfile
import com.privinor.core.settings.WirelessPath
import com.evvelin.xcertplay.CarPlayHostIntegration
import com.evvelin.xcertplay.CarPlayRotation
import com.evvelin.xcertplay.hud.BydNavigationOutputs
import com.evvelin.xcertplay.network.WirelessHotspotBackend
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.WirelessStartupTimeline
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Adapts the DiPlay CarPlay engine to the engine-neutral [EngineAdapter].
 *
 * [CarPlaySessionTracker] maps the engine's statuses, host states and milestones to adapter events;
 * this class registers the listeners, hands the [SessionPlan] to the engine and forwards the events.
 */
internal class CarPlayAdapter(
    private val hooks: CarPlayEngineHooks,
    private val externalBluetooth: () -> Boolean = { false },
    private val onFailure: (String?) -> Unit = {},
) : EngineAdapter {
  // The application context is used throughout, so the adapter holds no Activity.
  constructor(context: Context) : this(
      DiPlayEngineHooks(context.applicationContext),
      { ExternalBluetoothProbe.current(context.applicationContext).classification.hasSignals },
      { WifiDirectSupport.noteFailure(context.applicationContext, it) },
  )
  override val engine: Engine = Engine.CARPLAY

  private val main = Handler(Looper.getMainLooper())
  private var listener: ((AdapterEvent) -> Unit)? = null
  private var tracker: CarPlaySessionTracker? = null
  private var plan: SessionPlan? = null

  // Engine callbacks may arrive on any thread; they are handled on the main thread so the
  // tracker sees a single ordered stream.
  private val statusListener: (CarPlayStatus) -> Unit = { status -> main.post { onStatus(status) } }
  private val hostStateListener: (CarPlayHostIntegration.HostState) -> Unit = { state ->
    main.post { onHostState(state) }
  }
  private val milestoneListener: (WirelessStartupTimeline.Phase) -> Unit = { phase ->
    main.post { onMilestone(phase) }
  }

  // Wi-Fi Direct link watch. See [CarPlayLinkWatch] for the state machine; [linkPoll]
  // re-evaluates its timeouts every 500 ms.
  private val linkWatch = CarPlayLinkWatch()
  private var watching = false
  private val clientsListener: (Int, Int) -> Unit = { clients, leased ->
    main.post { if (watching) linkWatch.onClients(clients, leased, SystemClock.uptimeMillis()) }
  }
  private val linkPoll: Runnable =
      object : Runnable {
        override fun run() {
          if (!watching) return
          linkWatch.verdict(SystemClock.uptimeMillis())?.let { onLinkVerdict(it) }
          // A verdict can finish the session and detach(), which clears watching. Checking again
          // stops the poll from posting itself once more.
          if (watching) main.postDelayed(this, CarPlayLinkWatch.POLL_MILLIS)
        }
      }

  /** The reason the running session failed, while it still runs. */
  val lastFailure: CarPlayFailure?
    get() = tracker?.lastFailure

  override fun start(plan: SessionPlan, listener: (AdapterEvent) -> Unit) {
    require(plan.engine == Engine.CARPLAY) { "CarPlayAdapter cannot start ${plan.engine}" }
    if (hooks.hasSession()) {
      // Never run two sessions at once: stop the old one, then start again.
      Log.w(TAG, "start while a CarPlay session still runs; stopping it first")
      // The callback calls start() again, so hasSession() is checked a second time. Once the old
      // session is gone, this plan starts on a clean slate.
      hooks.stopSession { main.post { start(plan, listener) } }
      return
    }

    // Listeners are added below, and each registration must have exactly one matching removal in
    // detach().
    detach() // defensive: never leave a stale listener registration behind
    val viaExternalBluetooth =
        plan.transport == Transport.WIRELESS &&
            runCatching { externalBluetooth() }.getOrDefault(false)
    val tracker = CarPlaySessionTracker(plan.transport, externalBluetooth = viaExternalBluetooth)
    this.tracker = tracker
    this.plan = plan
    this.listener = listener

    hooks.addHostStateListener(hostStateListener)
    hooks.addStatusListener(statusListener)
    hooks.setMilestoneListener(milestoneListener)
    Log.i(
        TAG,
        "start transport=${plan.transport} path=${plan.path} " +
            "attempt=${plan.attempt} phone=${plan.phoneAddress != null} usb=${plan.usbAttach != null}",
    )

    // Hand over the chosen phone and the wireless setting before the host is opened.
    if (plan.transport == Transport.WIRELESS) {
      // Without a name, the address is passed as the display name.
      plan.phoneAddress?.let { hooks.selectPhone(it, plan.phoneName ?: it) }
    }
    hooks.setWirelessEnabled(plan.transport == Transport.WIRELESS)
    // Hold the Wi-Fi link while the session is wireless. Released in detach().
    if (plan.transport == Transport.WIRELESS) hooks.holdWifi(true)
    // Only the Wi-Fi Direct path has a link watch; it is dropped in detach().
    if (plan.transport == Transport.WIRELESS && plan.path == WirelessPath.WIFI_DIRECT) {
      // Reset before watching starts, so timeouts from an earlier session cannot give a verdict
      // for this one.
      linkWatch.reset()
      watching = true
      hooks.watchClients(clientsListener)
      main.postDelayed(linkPoll, CarPlayLinkWatch.POLL_MILLIS)
    }

    // Started always reaches the listener before any failure from openHost().
    deliver(listOf(tracker.started()))
    hooks.openHost(plan.usbAttach)?.let { error ->
      // Only the error's type is logged.
      Log.w(TAG, "could not open CarPlay: ${error.javaClass.simpleName}")
      deliver(listOf(AdapterEvent.Failed(FailureReason.ENGINE, error.message)))
      // The listener is cleared before detach(), so later engine callbacks for this failed start
      // return early in the handlers.
      this.listener = null
      detach()
    }
  }

  override fun stop(onStopped: () -> Unit) {
    // Unregister before stopping, so the statuses of the teardown reach no listener.
    listener = null
    Log.i(TAG, "stop requested hasSession=${hooks.hasSession()}")
    // onStopped fires exactly once, whether the stop completes or the backstop runs out.
    val fired = AtomicBoolean(false)
    val deadline =
        Runnable {
          EventLog.add("CarLink", "CarPlay stop did not finish in 20 s; going on")
          stopFinish(fired, onStopped, "stop timed out")
        }
    main.postDelayed(deadline, STOP_TIMEOUT_MILLIS)
    hooks.stopSession {
      main.post {
        // Removing the deadline only helps when it has not run yet. If it has, the flag blocks the
        // second finish.
        main.removeCallbacks(deadline)
        stopFinish(fired, onStopped, "stopped")
      }
    }
  }

  private fun stopFinish(fired: AtomicBoolean, onStopped: () -> Unit, why: String) {
    // A second caller returns here, so onStopped() never runs twice.
    if (!fired.compareAndSet(false, true)) return
    Log.i(TAG, why)
    // Only detach when no new session has taken the listener in the meantime.
    if (listener == null) detach()
    onStopped()
  }

  override fun hasSession(): Boolean = hooks.hasSession()

  private fun onStatus(status: CarPlayStatus) {
    val tracker = tracker ?: return
    // A null listener means stop() or a finished session released this tracker, and late statuses
    // are ignored.
    if (listener == null) return // session not ours anymore
    if (status is CarPlayStatus.HotspotReady) logApIpv6(status)
    deliver(tracker.onStatus(status))
  }

  /** Once the hotspot is up, logs the IPv6 state of the AP's interface to the event log. */
  private fun logApIpv6(status: CarPlayStatus.HotspotReady) {
    // Only the manual and the local-only hotspot backends.
    if (status.backend != WirelessHotspotBackend.MANUAL_HOTSPOT.label &&
        status.backend != WirelessHotspotBackend.LOCAL_ONLY_HOTSPOT.label) {
      return
    }
    // Interface lookups run off the main thread.
    Thread({
          val iface =
              runCatching {
                    NetworkInterface.getByInetAddress(InetAddress.getByName(status.address))?.name
                  }
                  .getOrNull() ?: return@Thread
          EventLog.add("CarLink", "car hotspot ${InterfaceIpv6.describe(iface)}")
        }, "carlink-ap-ipv6")
        .apply { isDaemon = true }
        .start()
  }

  private fun onMilestone(phase: WirelessStartupTimeline.Phase) {
    val tracker = tracker ?: return
    if (listener == null) return
    if (watching) linkWatch.onMilestone(phase, SystemClock.uptimeMillis())
    deliver(tracker.onMilestone(phase))
  }

  private fun onHostState(state: CarPlayHostIntegration.HostState) {
    val tracker = tracker ?: return
    if (listener == null) return
    Log.i(TAG, "host state $state")
    when (state) {
      // Each attempt starts the link watch from zero.
      is CarPlayHostIntegration.HostState.Retrying -> linkWatch.reset()
      CarPlayHostIntegration.HostState.FirstFrame -> linkWatch.onConnected()
      else -> Unit
    }
    deliver(tracker.onHostState(state))
  }

  /** Turns a Wi-Fi Direct link-watch verdict into session events. */
  private fun onLinkVerdict(verdict: CarPlayLinkWatch.Verdict) {
    val tracker = tracker ?: return
    if (listener == null) return
    Log.i(TAG, "link watch $verdict")
    val events =
        when (verdict) {
          // The phone never joined the group: the session fails.
          CarPlayLinkWatch.Verdict.NOT_JOINED ->
              tracker.fail(
                  FailureReason.PHONE_WIFI_OFF,
                  "the iPhone did not join the car's Wi-Fi: turn its Wi-Fi on in Settings",
              )

          // The phone joined but opened no connection: reported as a stall, the session stays.
          CarPlayLinkWatch.Verdict.NO_TCP ->
              listOf(
                  AdapterEvent.Stalled(
                      FailureReason.PHONE_NEVER_REACHED_CAR,
                      "the iPhone joined the car's Wi-Fi but did not open CarPlay",
                  ),
              )

          CarPlayLinkWatch.Verdict.NO_START_REQUEST ->
              listOf(
                  AdapterEvent.Stalled(
                      FailureReason.PHONE_NEVER_REACHED_CAR,
                      "the iPhone took the Wi-Fi details but did not start CarPlay",
                  ),
              )

          // The phone left the group. While the engine still reports it linked, this is only a
          // stall; otherwise the tracker handles the phone as gone.
          CarPlayLinkWatch.Verdict.PHONE_LEFT -> {
            val phoneAddress = plan?.phoneAddress
            // Without a phone address the engine cannot confirm the link, and the loss is handed
            // to the tracker as the phone being gone.
            val engineConfirms = phoneAddress?.let { hooks.phoneLinked(it) } == true
            if (engineConfirms) {
              listOf(
                  AdapterEvent.Stalled(
                      FailureReason.LINK_TOO_WEAK,
                      "the iPhone left the car's Wi-Fi",
                  ),
              )
            } else {
              tracker.phoneLeft()
            }
          }
        }
    deliver(events)
  }

  /**
   * Delivers [events] to the listener, then unregisters the listener and detaches once the tracker
   * reports the session finished.
   */
  private fun deliver(events: List<AdapterEvent>) {
    for (event in events) {
      Log.i(TAG, "event $event")
      // onFailure runs even when no listener is registered.
      if (event is AdapterEvent.Failed) onFailure(event.detail)
      // Read at delivery, not captured.
      listener?.invoke(event)
    }
    // Checked after the whole batch, so every event of a finishing batch is delivered before the
    // listener is cleared.
    val finished = tracker?.finished == true
    if (finished) {
      this.listener = null
      detach()
    }
  }

  private fun detach() {
    if (watching) {
      watching = false
      // Removing the pending poll and clearing watching together ends the 500 ms loop.
      main.removeCallbacks(linkPoll)
      hooks.watchClients(null)
    }
    // Release the Wi-Fi hold.
    hooks.holdWifi(false)
    hooks.removeStatusListener(statusListener)
    hooks.removeHostStateListener(hostStateListener)
    hooks.setMilestoneListener(null)
  }

  companion object {
    private const val TAG = "CarLink-CarPlay"

    /** Backstop for a stop that never completes. */
    private const val STOP_TIMEOUT_MILLIS = 20_000L

    /** Applies CarLink's DiPlay host configuration. */
    fun install(context: Context, profile: VehicleProfile) {
      val app = context.applicationContext
      CarPlayHostIntegration.accessoryName = CarLinkCore.config.accessoryName
      // Keep DiPlay's debug logs when it bootstraps again.
      CarPlayHostIntegration.resetDebugLogsOnBootstrap = false
      // Keep the Wi-Fi P2P identity stable.
      CarPlayHostIntegration.wifiP2pStableIdentity = true
      // One-time migration: forget the cached hotspot address family.
      val preferences = app.getSharedPreferences("carlink_migrations", Context.MODE_PRIVATE)
      // The flag is written only after the removal, and the removal repeats on each install until
      // the flag is stored.
      if (!preferences.getBoolean("forget_ipv6_guess", false)) {
        app
            .getSharedPreferences("diplay_wireless", Context.MODE_PRIVATE)
            .edit()
            .remove("hotspot_address_family")
            .apply()
        preferences.edit().putBoolean("forget_ipv6_guess", true).apply()
      }
      // Vehicle integrations only for the BYD profile.
      CarPlayHostIntegration.vehicleIntegrations = profile == VehicleProfile.BYD_DILINK
      // DiPlay reports host state changes to HostStates.
      CarPlayHostIntegration.onHostState = HostStates::dispatch
      // The engine asks how long ago a USB device attached.
      CarPlayController.usbAttachAgeMillis = { device -> UsbAttachTimes.ageMillis(device.deviceName) }
      // The engine may reset a wired USB device.
      CarPlayController.resetWiredUsb = { device -> UsbReset.reset(app, device) }
      // Remember whether the phone was playing, and resume it after the first picture.
      val resumeMusic =
          ResumeMusic(
              app.getSharedPreferences("carlink_resume_music", Context.MODE_PRIVATE),
              "carplay_playing",
          )
      // A null value marks the end of the session. A non-null value is the phone's playing state.
      CarPlayController.onPhonePlaying = { playing ->
        if (playing == null) resumeMusic.onSessionEnded() else resumeMusic.onPhonePlaying(playing)
      }
      HostStates.add { state ->
        if (state == CarPlayHostIntegration.HostState.FirstFrame) {
          resumeMusic.scheduleAfterFirstPicture(
              enabled = CarPlaySettingsPolicy.resumeMusic,
              press = CarPlayHostIntegration::pressPlay,
              tag = "CarLink-CarPlay",
          )
        }
      }
      // Warm Bluetooth up before the startup dials the phone.
      WirelessStartupTimeline.beforeBluetoothDial = BluetoothWarmup::awaitPage
      CarPlayWaitingView.install()
      // Sensor rotation only on handheld devices.
      CarPlayRotation.setEnabled(app, HeadUnitDetector.handheld(app))
      // Tell the BYD navigation outputs that the app opened; failures are ignored.
      if (profile == VehicleProfile.BYD_DILINK) {
        // Any exception from the BYD outputs is swallowed so that install() still completes.
        runCatching { BydNavigationOutputs.onAppOpened(app) }
      }
    }
  }
}
