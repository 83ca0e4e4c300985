package com.privinor.core.connection

import com.privinor.core.settings.WirelessPath
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.privinor.core.connection.aa.AaCommandReceiver
import com.privinor.core.connection.aa.AaSessionTracker
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport
import com.privinor.core.diagnostics.EventLog
import com.privinor.core.engine.WifiDirectReset
import com.privinor.core.settings.VehicleProfile
import java.util.concurrent.atomic.AtomicLong

/**
 * Poke address for the plan: none on the HEADUNIT_SERVER path, otherwise the phone's address.
 */
private val SessionPlan.pokeAddress: String?
    get() = if (path == WirelessPath.HEADUNIT_SERVER) null else phoneAddress

/**
 * Drives the Android Auto engine that runs in the app's `:aa` process. Commands go out as
 * intents to [AaCommandReceiver]; state, events and stop acknowledgements come back as
 * broadcasts and are fed to the session's [AaSessionTracker].
 */
class AndroidAutoAdapter(
        context: Context,
        private val vehicleProfile: () -> VehicleProfile,
        /** Carrier for app→:aa commands. Defaults to a broadcast. */
        sendCommand: ((Intent) -> Unit)?,
        /** Whether the :aa process is still running. Defaults to a look at the running processes. */
        processAlive: (() -> Boolean)?,
        private val clock: () -> Long,
        private val limits: AaSessionTracker.Limits,
        /** How long to wait for the process to acknowledge a stop before releasing anyway. */
        private val stopTimeoutMillis: Long,
        /**
         * How a Wi-Fi Direct group left standing by :aa is removed. Defaults to [WifiDirectReset]
         * on a background thread.
         */
        private val removeLeftoverGroup: ((() -> Unit) -> Unit)? = null
) : EngineAdapter {

    constructor(
            context: Context,
            vehicleProfile: () -> VehicleProfile = { VehicleProfile.GENERIC },
    ) : this(
            context,
            vehicleProfile,
            null,
            null,
            { System.currentTimeMillis() },
            AaSessionTracker.Limits(),
            STOP_TIMEOUT_MILLIS,
    )

    override val engine: Engine = Engine.ANDROID_AUTO

    private val app: Context = context.applicationContext
    private val sendCommand: (Intent) -> Unit = sendCommand ?: app::sendBroadcast
    private val processAlive: () -> Boolean =
            processAlive ?: this::isEngineProcessAlive
    private val handler = Handler(Looper.getMainLooper())

    private var session: Session? = null

    /** True from [start] until the process acknowledges the stop, failing open at the timeout. */
    private var sessionOpen = false

    /** The token of the stop in flight, matched against the process's acknowledgement. */
    private var stopToken: Long? = null
    private val stopCallbacks = mutableListOf<() -> Unit>()

    /** Whether the last issued stop kept the Wi-Fi Direct group for a restart about to use it. */
    private var groupKept = false

    /** Whether the kept group must be removed once the stop in flight is acknowledged. */
    private var releaseAfterStop = false

    /** Whether this adapter is still asking a process that survived an app relaunch what it runs. */
    private var orphanCheck = false

    /** Consecutive ticks a session's process was seen dead. */
    private var deadPolls = 0

    private val stateReceiver =
            receiver { intent ->
                val connection = intent.getStringExtra("connection") ?: return@receiver
                val serviceRunning = intent.getBooleanExtra("service_running", false)
                // The report to an app that relaunched while :aa survived. Only honoured while no
                // session this object started owns the process.
                if (orphanCheck && session == null && stopToken == null) {
                    orphanCheck = false
                    // A running service leaves sessionOpen true, so start() stays refused until
                    // that survivor is stopped.
                    if (!serviceRunning) sessionOpen = false
                    Log.i(TAG, "engine found at start-up: service running=$serviceRunning connection=$connection")
                    // Only these two connection states count as projecting; any other state, or a
                    // stopped service, reports false.
                    val projecting =
                            serviceRunning &&
                                    (connection == "HandshakeComplete" ||
                                            connection == "TransportStarted")
                    orphanDecision?.invoke(projecting)
                    orphanDecision = null
                }
                val s = session ?: return@receiver
                deliver(
                        s,
                        s.tracker.onState(
                                connection,
                                intent.getStringExtra("message"),
                                serviceRunning,
                                intent.getBooleanExtra("first_frame", false),
                                clock()
                        )
                )
            }

    private val eventReceiver =
            receiver { intent ->
                val kind = intent.getStringExtra("kind") ?: return@receiver
                val detail = intent.getStringExtra("detail")
                Log.i(TAG, "engine event $kind${detail?.let { " ($it)" } ?: ""}")
                val s = session ?: return@receiver
                deliver(s, s.tracker.onEvent(kind, detail, clock()))
            }

    /**
     * Acknowledgement of a stop: the process is confirmed gone.
     *
     * "group_released" is true when :aa removed its Wi-Fi Direct group, false when the group
     * still stands, and absent from a process predating the field. A group that still stands
     * and was not kept for a restart is removed here.
     */
    private val stoppedReceiver =
            receiver { intent ->
                val token = intent.getLongExtra("token", -1L)
                // A missing token reads as -1. With no stop in flight (stopToken null) every
                // acknowledgement is ignored.
                if (stopToken != null && token == stopToken) {
                    val released =
                            if (intent.hasExtra("group_released")) {
                                intent.getBooleanExtra("group_released", false)
                            } else {
                                null
                            }
                    val serviceStopped = intent.getBooleanExtra("service_stopped", false)
                    // A process that omits "group_released" gives null, which is treated like a
                    // released group. Only an explicit false for a group not kept sends the stop
                    // through group removal.
                    if (!serviceStopped || released == false) {
                        Log.w(TAG, "stop finished with serviceStopped=$serviceStopped groupReleased=$released")
                    }
                    if (released == false && !groupKept) {
                        releaseLeftoverGroup("acknowledged (serviceStopped=$serviceStopped groupReleased=false)")
                    } else if (releaseAfterStop) {
                        releaseLeftoverGroup("kept for a restart the driver stopped")
                    } else {
                        finishStop("acknowledged (serviceStopped=$serviceStopped groupReleased=$released)")
                    }
                }
            }

    private val tick: Runnable =
            object : Runnable {
                override fun run() {
                    val s = session ?: return
                    if (s.tracker.terminal) return
                    val now = clock()
                    deliver(s, s.tracker.onTick(now))
                    // The deliver above may have ended the session.
                    if (s.tracker.terminal) return
                    // A search still in progress gets the phone poked again on a clock.
                    if (s.tracker.shouldRepoke(now)) {
                        s.plan.pokeAddress?.let { address ->
                            send("poke") { it.putExtra("address", address) }
                        }
                    }
                    // Detect the death of the process that owns this session: without this a live
                    // session waits out its full frame timeout on an engine that no longer exists.
                    if (now - s.startedAt >= PROCESS_GRACE_MILLIS && !this@AndroidAutoAdapter.processAlive()) {
                        deadPolls++
                        if (deadPolls >= DEAD_POLLS) {
                            Log.w(TAG, "the Android Auto process died under the session")
                            deliver(s, s.tracker.onProcessDied())
                            // Returns without reposting, so the tick loop ends with the session.
                            return
                        }
                    } else {
                        // A single live reading resets the count, so scattered misses never add up
                        // to a death.
                        deadPolls = 0
                    }
                    handler.postDelayed(this, TICK_MILLIS)
                }
            }

    /** Fail-open release for a stop the process did not acknowledge. */
    private val stopTimeout =
            Runnable {
                Log.w(
                        TAG,
                        "no stop acknowledgement from the Android Auto process in " +
                                "${stopTimeoutMillis}ms; releasing anyway"
                )
                releaseLeftoverGroup("timed out")
            }

    /** Waits for whether a process found at start-up is projecting. */
    private var orphanDecision: ((Boolean) -> Unit)? = null

    private val orphanTimeout =
            Runnable {
                if (orphanCheck && session == null && stopToken == null) {
                    Log.i(TAG, "no report from the Android Auto process at start-up; nothing runs there")
                    orphanCheck = false
                    sessionOpen = false
                    orphanDecision?.invoke(false)
                    orphanDecision = null
                }
            }

    init {
        listOf(
                        stateReceiver to "com.privinor.app.action.AA2_STATE",
                        eventReceiver to "com.privinor.app.action.AA2_EVENT",
                        stoppedReceiver to "com.privinor.app.action.AA2_STOPPED"
                )
                .forEach { (receiver, action) ->
                    ContextCompat.registerReceiver(
                            app,
                            receiver,
                            IntentFilter(action),
                            ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
        // :aa may still be running from the previous run of the app; ask it what it is doing.
        if (this.processAlive()) {
            // Treated as open until the report arrives or ORPHAN_REPORT_MILLIS pass. Without this,
            // start() could run alongside the surviving engine.
            sessionOpen = true
            orphanCheck = true
            send("report")
            // Fail open: a lost report must not leave the engine unusable.
            handler.postDelayed(orphanTimeout, ORPHAN_REPORT_MILLIS)
        }
    }

    override fun hasSession(): Boolean = sessionOpen

    override fun whenOrphanKnown(decide: (isLive: Boolean) -> Unit) {
        // Only one decision is held; a later call replaces an earlier one. With no check pending
        // the answer is false at once.
        if (orphanCheck) orphanDecision = decide else decide(false)
    }

    override fun recover(action: RecoveryAction): Boolean {
        val s = session ?: return false
        // No recovery while the session has ended or a stop is in flight.
        if (s.tracker.terminal || stopToken != null) return false
        return when (action) {
            RecoveryAction.NUDGE -> {
                val address = s.plan.pokeAddress
                if (s.plan.transport == Transport.WIRELESS && address != null) {
                    Log.i(TAG, "watchdog: waking the phone again")
                    send("poke") { it.putExtra("address", address) }
                    true
                } else {
                    false
                }
            }
            RecoveryAction.RESWITCH_USB -> {
                if (s.plan.transport != Transport.USB) return false
                Log.i(TAG, "watchdog: sending the accessory switch again")
                send("reswitch_usb")
                true
            }
            else -> false
        }
    }

    override fun start(
            plan: SessionPlan,
            listener: (AdapterEvent) -> Unit,
    ) {
        // sessionOpen is also true while a stop is unacknowledged or a surviving process is
        // unknown, so these cases throw IllegalStateException.
        check(!sessionOpen) { "Android Auto start while the previous session has not stopped" }
        check(plan.engine == Engine.ANDROID_AUTO) { "not an Android Auto plan: ${plan.engine}" }

        val now = clock()
        val tracker = AaSessionTracker(plan.transport, limits, plan.selfMode)
        val s = Session(plan, listener, tracker, startedAt = now)
        session = s
        sessionOpen = true
        // A fresh cycle owns whatever is standing until its own stop says otherwise.
        groupKept = false
        orphanCheck = false
        deadPolls = 0
        Log.i(TAG, "start transport=${plan.transport} path=${plan.path} phone=${plan.phoneAddress != null} attempt=${plan.attempt} self=${plan.selfMode}")

        deliver(s, tracker.begin(now))
        val profileName = vehicleProfile().name
        if (plan.selfMode) {
            send("start_self") {
                it.putExtra("vehicle_profile", profileName)
            }
        } else when (plan.transport) {
            Transport.WIRELESS ->
                    send("start_wireless") {
                        // The address may be null; the extra is then present with a null value.
                        it.putExtra("address", plan.pokeAddress)
                        it.putExtra("vehicle_profile", profileName)
                    }
            Transport.USB ->
                    send("start_usb") {
                        it.putExtra("address", plan.phoneAddress)
                        it.putExtra("vehicle_profile", profileName)
                        // Hand the attached device over when the attach intent carries one.
                        plan.usbAttach?.let { attach ->
                            usbDevice(attach)?.let { device ->
                                it.putExtra("usb_device", device)
                            }
                        }
                    }
        }
        // Cancels a tick loop left from an earlier cycle so only one loop runs.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MILLIS)
    }

    override fun stop(onStopped: () -> Unit) {
        stop(keepWirelessNetwork = false, onStopped = onStopped)
    }

    override fun stop(
            keepWirelessNetwork: Boolean,
            onStopped: () -> Unit,
    ) {
        // Nothing open and no group kept. The callback is still posted rather than run inline, so
        // completion is always asynchronous.
        if (!sessionOpen && !groupKept) {
            handler.post { onStopped() }
            return
        }
        // Keeping the network only means something for an open wireless session.
        val keepWireless = keepWirelessNetwork && sessionOpen && session?.plan?.transport == Transport.WIRELESS
        // Ticks stop here, and deliver drops events once stopToken is set below. A stopping
        // session therefore reports nothing further.
        session?.tracker?.close()
        handler.removeCallbacks(tick)
        stopCallbacks += onStopped

        // A stop is already in flight: a later stop that keeps nothing has the kept group
        // removed once that stop is acknowledged.
        val inFlight = stopToken
        // The caller's callback is already queued and runs with the in-flight stop's callbacks in
        // finishStop. No second stop command is sent.
        if (inFlight != null) {
            if (!keepWireless && groupKept) releaseAfterStop = true
            return
        }

        // Reopened even when only a kept group stands. hasSession() then stays true and start() is
        // refused until the stop is acknowledged or times out.
        sessionOpen = true
        groupKept = keepWireless
        // Each stop gets a fresh token, and the stopped broadcast only counts when it carries this
        // token. An acknowledgement arriving after its stop already timed out therefore cannot
        // finish a later stop.
        val token = nextToken.incrementAndGet()
        stopToken = token
        orphanCheck = false
        Log.i(TAG, "stop requested${if (keepWireless) " (keeping Wi-Fi Direct for the restart)" else ""}")
        // The process stops itself and answers with the stopped broadcast.
        send("stop") {
            it.putExtra("token", token)
            it.putExtra("keep_group", keepWireless)
        }
        // Fail-open: without an acknowledgement the stop still completes after stopTimeoutMillis,
        // removing any group as well.
        handler.postDelayed(stopTimeout, stopTimeoutMillis)
    }

    fun release() {
        // Drops every posted tick and timeout. A pending stop timeout therefore no longer fires.
        handler.removeCallbacksAndMessages(null)
        listOf(stateReceiver, eventReceiver, stoppedReceiver).forEach {
            // unregisterReceiver throws IllegalArgumentException for a receiver not registered,
            // e.g. on a second release().
            runCatching { app.unregisterReceiver(it) }
        }
    }

    /** Remove the Wi-Fi Direct group :aa left standing, then finish the stop either way. */
    private fun releaseLeftoverGroup(how: String) {
        // Cleared before the removal completes, so a stop() arriving meanwhile does not count the
        // group as still kept.
        groupKept = false
        EventLog.add(
                "CarLink",
                "Android Auto did not release Wi-Fi Direct ($how); removing the leftover group",
        )
        // The default removes the group off the main thread, then posts finishStop back to the
        // handler so stop state only changes on the main looper.
        val release: (() -> Unit) -> Unit = removeLeftoverGroup ?: { done ->
            Thread(
                    {
                        // A failed removal is swallowed so the stop still finishes and the
                        // callbacks still run.
                        runCatching { WifiDirectReset.removeGroup(app) }
                        handler.post(done)
                    },
                    "carlink-aa-group-release",
            ).start()
        }
        release { finishStop(how) }
    }

    private fun finishStop(how: String) {
        handler.removeCallbacks(stopTimeout)
        handler.removeCallbacks(tick)
        stopToken = null
        releaseAfterStop = false
        session = null
        sessionOpen = false
        Log.i(TAG, "stopped: $how")
        // Copied and cleared before running. A callback that calls stop() or start() again then
        // starts from an empty list instead of altering the one being iterated.
        val callbacks = stopCallbacks.toList()
        stopCallbacks.clear()
        callbacks.forEach { it.invoke() }
    }

    private fun deliver(
            s: Session,
            events: List<AdapterEvent>,
    ) {
        // Events of a session that is no longer current, or of one being stopped, are dropped.
        if (session !== s || stopToken != null) return
        // Taken before the events are delivered, so the switch command goes out ahead of any
        // listener reaction.
        val wantsReswitch = s.tracker.takeReswitchRequest()
        if (wantsReswitch) {
            Log.i(TAG, "USB session ended before any frame; sending the accessory switch again")
            send("reswitch_usb")
        }
        events.forEach {
            Log.i(TAG, "-> $it")
            s.listener(it)
        }
    }

    private fun send(
            action: String,
            extra: (Intent) -> Unit = {},
    ) {
        sendCommand(
                Intent("com.privinor.app.action.AA2_COMMAND").setClass(app, AaCommandReceiver::class.java)
                        .putExtra("command", action)
                        .also(extra)
        )
    }

    /** The USB device carried by an attach intent, if any. */
    private fun usbDevice(attach: Intent): UsbDevice? =
            if (Build.VERSION.SDK_INT >= 33) {
                attach.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                attach.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }

    /** Whether the app's `:aa` process is among the running processes. */
    internal fun isEngineProcessAlive(): Boolean {
        // Matches the process declared as ":aa", which Android names after the package.
        val name = "${app.packageName}:aa"
        return app.getSystemService(ActivityManager::class.java)
                ?.runningAppProcesses
                ?.any { it.processName == name } == true
    }

    private fun receiver(onReceive: (Intent) -> Unit) =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    onReceive.invoke(intent)
                }
            }

    private class Session(
            val plan: SessionPlan,
            val listener: (AdapterEvent) -> Unit,
            val tracker: AaSessionTracker,
            /** When this cycle began; the grace before a dead process counts as dead is measured from it. */
            val startedAt: Long,
    )

    companion object {
        private const val TAG = "CarLink-AAAdapter"

        /** Default wait for a stop acknowledgement. */
        const val STOP_TIMEOUT_MILLIS = 20_000L
        const val DEAD_POLLS = 3
        const val TICK_MILLIS = 1_000L
        const val PROCESS_GRACE_MILLIS = 5_000L
        const val ORPHAN_REPORT_MILLIS = 5_000L
        /**
         * Shared by all instances. Seeding from nanoTime makes a token unlikely to repeat one from
         * an earlier run.
         */
        private val nextToken = AtomicLong(System.nanoTime())
    }
}
