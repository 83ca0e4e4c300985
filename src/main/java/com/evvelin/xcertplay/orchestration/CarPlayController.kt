/*
 * Holds two checks on wireless session state and a controller that carries one CarPlay attempt to
 * a final status. start() runs run() on a daemon thread, which takes the wired or wireless path.
 * Each path publishes a fixed run of statuses, binds a listener, asks IphoneLink to point the
 * iPhone at it, waits for its TCP connection and hands that socket to an AirPlaySession. The
 * session calls back into the listener methods, which record now-playing data and the first frame.
 * stop() and detached() set stopped, which silences publish(), and close the session and server.
 */
package com.evvelin.xcertplay.orchestration

import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.ClusterMusicState
import com.evvelin.xcertplay.DiPlayPreferences
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.airplay.CarPlayMediaButton
import com.evvelin.xcertplay.hud.BydCarMusicRhythm
import com.evvelin.xcertplay.hud.VehicleIntegrations
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.media.CarPlayNowPlaying
import com.evvelin.xcertplay.network.CarHotspotStatus
import com.evvelin.xcertplay.network.HotspotAddressPolicy
import com.evvelin.xcertplay.network.WirelessHotspotBackend
import com.evvelin.xcertplay.network.WirelessStartupException
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.transport.IphoneLink
import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * True while any of the three stages is under way; for example false, false, true still counts as
 * in progress.
 */
internal fun isWirelessHandoffInProgress(
    handoffRequested: Boolean,
    tunnelActive: Boolean,
    sessionActive: Boolean,
): Boolean = handoffRequested || tunnelActive || sessionActive

/**
 * Only an IOException whose message contains "iAP2 link ended" counts, and only once AirPlay was
 * reached by any of the three flags; with all flags false, or any other error or message, it
 * returns false.
 */
internal fun isRfcommEofAfterAirPlaySession(
    error: Throwable,
    sessionActive: Boolean,
    frameRendered: Boolean,
    airPlaySetupReached: Boolean = false,
): Boolean =
    (sessionActive || frameRendered || airPlaySetupReached) &&
        error is IOException &&
        error.message?.contains("iAP2 link ended") == true

/**
 * Runs one CarPlay connection attempt on its own thread and publishes its [CarPlayStatus] on
 * [CarPlayStatusBus]: wired, the iPhone on USB; wireless, the chosen iPhone reached over Bluetooth
 * and joining the car's network. The iAP2 links and the AirPlay session are the protocol engine's
 * ([IphoneLink], [AirPlaySession]); this class drives them and answers the app's controls.
 */
class CarPlayController(
    private val context: Context,
    private val wireless: Boolean,
    private val usbDevice: UsbDevice?,
    private val onFirstFrame: () -> Unit,
) : AirPlaySessionListener {
    /**
     * Public, and passed to the AirPlaySession built in runSession.
     */
    val sink = AndroidMediaSink()
    /**
     * Logs each startup phase through Log.i under TAG.
     */
    private val timeline = WirelessStartupTimeline(sink = { Log.i(TAG, it) })
    @Volatile private var session: AirPlaySession? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile private var nowPlaying: CarPlayNowPlaying? = null
    @Volatile private var stopped = false
    @Volatile private var device: UsbDevice? = usbDevice
    /**
     * Checked and set only in onVideoFrameRendered, so a second frame skips onFirstFrame.
     */
    private var framed = false
    /**
     * Read once at construction; mediaSeekKeysDeclared reports it only once a session exists.
     */
    private val seekKeys = CarPlayMediaButton.longPressSeekKeys.available

    fun start() {
        Thread(::run, "carplay-controller").apply { isDaemon = true }.start()
    }

    /** Ends the attempt without a status: the host is closing it. */
    fun stop() {
        // stopped is set before closing, so the error the closed socket raises in run() publishes
        // nothing.
        stopped = true
        closeAll()
    }

    /** The iPhone was unplugged: the session ends as ControlEnded. */
    fun detached(gone: UsbDevice) {
        // Ignores wireless attempts and any other device, matched by deviceName against the phone
        // found in runWired or the one given at construction.
        if (wireless || device?.deviceName != gone.deviceName) return
        stopped = true
        closeAll()
        // Published directly, since publish() drops it now that stopped is true.
        CarPlayStatusBus.publish(CarPlayStatus.ControlEnded)
    }

    fun nowPlayingSnapshot(): CarPlayNowPlaying? = nowPlaying

    /**
     * Each control returns false when no session exists, otherwise what send returns.
     */
    fun requestSiri(): Boolean = session?.send("siri") == true

    fun sendMediaButton(usage: Int): Boolean = session?.send("button $usage") == true

    /** Long-press seek keys are declared to the phone when the session starts. */
    fun mediaSeekKeysDeclared(): Boolean = seekKeys && session != null

    fun holdMediaButton(index: Int): Boolean = session?.send("hold $index") == true

    fun releaseMediaButton(): Boolean = session?.send("release") == true

    /**
     * Drops every status once stopped is set, so a host-initiated stop ends with no final status.
     */
    private fun publish(status: CarPlayStatus) {
        if (!stopped) CarPlayStatusBus.publish(status)
    }

    /**
     * Each outcome maps to one final status: a normal return gives ControlEnded, Refused its own
     * Failed, WirelessStartupException a Failed with its cause and failure kind, and any other
     * Exception a Failed with its message or class name. The finally clears the playing state for
     * the car and host whatever the outcome.
     */
    private fun run() {
        try {
            if (wireless) runWireless() else runWired()
            publish(CarPlayStatus.ControlEnded)
        } catch (e: Refused) {
            publish(e.status)
        } catch (e: WirelessStartupException) {
            publish(CarPlayStatus.Failed(e.message.orEmpty(), e.knownCause, e.failure))
        } catch (e: Exception) {
            publish(CarPlayStatus.Failed(e.message ?: e.javaClass.simpleName))
        } finally {
            closeAll()
            BydCarMusicRhythm.setPlaying(context, false)
            onPhonePlaying?.invoke(null)
        }
    }

    private fun runWired() {
        // These statuses follow one another with no work in between.
        publish(CarPlayStatus.DiscoveringMfi)
        publish(CarPlayStatus.MfiReady)
        publish(CarPlayStatus.DiscoveringIphone)
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val listed = usb.deviceList.values
        // Prefers the device the controller was created for, matched by deviceName, and falls back
        // to the first device with Apple's vendor id.
        val phone = listed.firstOrNull { it.deviceName == usbDevice?.deviceName }
            ?: listed.firstOrNull { it.vendorId == APPLE_VENDOR_ID }
        if (phone == null) {
            // The flag tells whether any non-hub device is listed at all.
            publish(CarPlayStatus.IphoneNotListed(listed.any { it.deviceClass != UsbConstants.USB_CLASS_HUB }))
            throw IOException("No iPhone is listed on USB")
        }
        device = phone
        // Logs null when the host sets no usbAttachAgeMillis hook.
        Log.i(TAG, "iPhone on USB, attached ${usbAttachAgeMillis?.invoke(phone)} ms ago")
        // After publishing the request status, the IOException reaches run(), which ends the
        // attempt as Failed.
        if (!usb.hasPermission(phone)) {
            publish(CarPlayStatus.RequestingIphonePermission)
            throw IOException("USB permission for the iPhone was not granted")
        }
        publish(CarPlayStatus.AttachingNetwork)
        publish(CarPlayStatus.SelectingConfiguration)
        publish(CarPlayStatus.OpeningDataPaths)
        // The listener is bound first so its address and port exist to pass to openUsb.
        val listener = listen()
        publish(CarPlayStatus.ConnectingControl)
        if (!IphoneLink.openUsb(phone, listener.inetAddress.hostAddress!!, listener.localPort)) {
            throw IOException("The iPhone did not answer iAP2 over USB")
        }
        // The first wait lasts WiredStuckReset.STUCK_AFTER_MILLIS; if it times out and
        // WiredStuckReset calls for a reset, the host hook resets the port. A second wait of up to
        // FIRST_TCP_MILLIS (30 s) follows either way, and sessionReached runs only once a socket
        // arrives.
        var socket = accept(listener, WiredStuckReset.STUCK_AFTER_MILLIS)
        if (socket == null && WiredStuckReset.shouldReset(System.nanoTime(), false, false, false)) {
            Log.i(TAG, "wired start stuck; USB reset=${resetWiredUsb?.invoke(phone)}")
        }
        socket = socket ?: accept(listener, FIRST_TCP_MILLIS)
            ?: throw IOException("The iPhone opened no CarPlay connection over USB")
        WiredStuckReset.sessionReached()
        publish(CarPlayStatus.RunningControl)
        runSession(socket)
    }

    private fun runWireless() {
        timeline.restart()
        timeline.mark(WirelessStartupTimeline.Phase.CONTROLLER_START)
        publish(CarPlayStatus.DiscoveringMfi)
        publish(CarPlayStatus.MfiReady)
        timeline.mark(WirelessStartupTimeline.Phase.MFI_READY)
        // A Refused rather than a WirelessStartupException, so run() publishes this Failed with
        // IPHONE_NOT_CHOSEN as is.
        val address = DiPlayPreferences.phoneAddress(context)
            ?: throw Refused(CarPlayStatus.Failed("No iPhone is chosen", ConnectionFailureCause.IPHONE_NOT_CHOSEN))
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: throw WirelessStartupException(WirelessStartupFailure.BLUETOOTH_UNUSABLE, "Bluetooth adapter is unavailable")
        // The address compare ignores case; a null bonded set counts as empty and so also refuses.
        if (adapter.bondedDevices.orEmpty().none { it.address.equals(address, ignoreCase = true) }) {
            throw Refused(
                CarPlayStatus.Failed("The chosen iPhone is no longer paired", ConnectionFailureCause.CHOSEN_IPHONE_NOT_PAIRED),
            )
        }
        val mode = AirPlayPersistence.loadWirelessHotspotMode(context)
        // As an expression with no else, the when must cover every WirelessHotspotMode, so a new
        // mode will not compile until it gets a backend.
        val backend = when (mode) {
            WirelessHotspotMode.MANUAL -> WirelessHotspotBackend.MANUAL_HOTSPOT
            WirelessHotspotMode.EXISTING_WIFI -> WirelessHotspotBackend.EXISTING_WIFI
            WirelessHotspotMode.WIFI_P2P -> WirelessHotspotBackend.WIFI_P2P
            WirelessHotspotMode.LOCAL_ONLY_HOTSPOT -> WirelessHotspotBackend.LOCAL_ONLY_HOTSPOT
        }
        publish(CarPlayStatus.StartingHotspot)
        // Only MANUAL checks the car hotspot, and only a definite false stops; a null from
        // isEnabled lets startup go on.
        if (mode == WirelessHotspotMode.MANUAL && CarHotspotStatus.isEnabled(context) == false) {
            throw WirelessStartupException(
                WirelessStartupFailure.HOTSPOT_NOT_READY, "The car hotspot is off", ConnectionFailureCause.CAR_HOTSPOT_OFF,
            )
        }
        // Bound before HotspotReady so that status carries the real host address.
        val listener = listen()
        val host = listener.inetAddress.hostAddress!!
        publish(
            CarPlayStatus.HotspotReady(
                backend.label, host,
                AirPlayPersistence.loadManualHotspotSsid(context), AirPlayPersistence.loadManualHotspotPassphrase(context),
            ),
        )
        timeline.mark(WirelessStartupTimeline.Phase.HOTSPOT_READY)
        // Marked straight after HOTSPOT_READY since the listener is already bound.
        timeline.mark(WirelessStartupTimeline.Phase.LISTENER_READY)
        publish(CarPlayStatus.WaitingForPairedIphone)
        // runCatching swallows any failure of the hook so it cannot stop the dial.
        WirelessStartupTimeline.beforeBluetoothDial?.let { runCatching { it(address) } }
        publish(CarPlayStatus.ConnectingBluetooth)
        // The phase is tagged with shortHash(address) rather than the address itself.
        timeline.mark(WirelessStartupTimeline.Phase.RFCOMM_DIAL, WirelessStartupTimeline.shortHash(address))
        if (!IphoneLink.dialBluetooth(address, host, listener.localPort)) {
            throw IOException("Bluetooth connect to the iPhone failed (RFCOMM)")
        }
        timeline.mark(WirelessStartupTimeline.Phase.RFCOMM_CONNECTED)
        // Marked as soon as the dial returns, with no step of its own here.
        timeline.mark(WirelessStartupTimeline.Phase.WIFI_CONFIG)
        publish(CarPlayStatus.RunningWireless)
        timeline.mark(WirelessStartupTimeline.Phase.START_SESSION)
        // Unlike wired, there is one wait of FIRST_TCP_MILLIS and no reset; the timeout is marked
        // before the exception leaves.
        val socket = accept(listener, FIRST_TCP_MILLIS) ?: run {
            timeline.mark(WirelessStartupTimeline.Phase.FIRST_TCP_TIMEOUT)
            throw WirelessStartupException(
                WirelessStartupFailure.FIRST_TCP_TIMEOUT, "The iPhone opened no TCP connection to the car",
            )
        }
        timeline.mark(WirelessStartupTimeline.Phase.TCP_ACCEPTED)
        runSession(socket)
    }

    private fun runSession(socket: Socket) {
        val current = AirPlaySession(socket, sink, this)
        // session is stored before the stopped check, so a stop() racing this line still finds a
        // session to close; if stopped is already set, run is skipped and closeAll in run() closes
        // it.
        session = current
        if (stopped) return
        current.run()
    }

    /** The CarPlay listener, on the car's network address (a setting can point it elsewhere). */
    private fun listen(): ServerSocket {
        // A listenHost setting wins; otherwise HotspotAddressPolicy picks among addresses on
        // interfaces that are up and not loopback, and no pick fails with HOTSPOT_NOT_READY on the
        // wired path too.
        val address = listenHost?.let(InetAddress::getByName)
            ?: HotspotAddressPolicy.select(
                NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                    .flatMap { it.inetAddresses.toList() },
            )
            ?: throw WirelessStartupException(WirelessStartupFailure.HOTSPOT_NOT_READY, "The car has no network address")
        // Backlog 4; server is kept so closeAll can close it and end a pending accept.
        return ServerSocket(listenPort, 4, address).also { server = it }
    }

    /**
     * A timeout gives null; any other IOException, such as from a listener closed by stop(),
     * reaches run().
     */
    private fun accept(listener: ServerSocket, millis: Long): Socket? = try {
        listener.soTimeout = millis.toInt()
        listener.accept()
    } catch (_: SocketTimeoutException) {
        null
    }

    private fun closeAll() {
        // Each close is wrapped so a failing session close still lets the server close.
        runCatching { session?.close() }
        runCatching { server?.close() }
    }

    override fun onSessionActive(session: AirPlaySession) {
        // Wired sessions get no WirelessActive; RunningControl stays their last progress status.
        if (!wireless) return
        timeline.mark(WirelessStartupTimeline.Phase.SESSION_ACTIVE)
        publish(CarPlayStatus.WirelessActive)
    }

    override fun onVideoFrameRendered(session: AirPlaySession) {
        // Later frames and frames after a stop are ignored, so onFirstFrame never runs after
        // stop().
        if (framed || stopped) return
        framed = true
        if (wireless) timeline.mark(WirelessStartupTimeline.Phase.FIRST_FRAME)
        onFirstFrame()
    }

    override fun onCommand(session: AirPlaySession, type: String, params: Map<String, Any?>) {
        if (type != "nowPlaying") return
        // Only the Boolean true counts as playing; a missing key or any other value is false, and
        // non-String fields become null.
        val playing = params["playing"] == true
        nowPlaying = CarPlayNowPlaying(
            title = params["title"] as? String,
            artist = params["artist"] as? String,
            album = params["album"] as? String,
            playing = playing,
        ).also { ClusterMusicState.publish(it, null) }
        // On a BYD car the car's own music rhythm mode runs while the phone plays.
        if (VehicleIntegrations.enabled) BydCarMusicRhythm.setPlaying(context, playing)
        // Gets true or false here; run() sends null when the attempt ends.
        onPhonePlaying?.invoke(playing)
    }

    override fun onHostUiRequested(session: AirPlaySession) {
        // Does nothing until the host sets the hook.
        openCarScreen?.invoke()
    }

    /**
     * Carries a ready Failed status that run() publishes unchanged.
     */
    private class Refused(val status: CarPlayStatus.Failed) : Exception(status.message)

    companion object {
        private const val TAG = "DiPlay-Controller"
        private const val APPLE_VENDOR_ID = 0x05AC
        private const val FIRST_TCP_MILLIS = 30_000L

        @Volatile private var openCarScreen: (() -> Unit)? = null

        /** Opens the host's car settings when the phone asks for the car's own screen. */
        fun setOpenCarScreen(open: () -> Unit) {
            openCarScreen = open
        }

        /** How long ago a USB device attached, when the host tracks it. */
        @Volatile var usbAttachAgeMillis: ((UsbDevice) -> Long?)? = null

        /** Resets a wired iPhone's USB port when a wired start is stuck. */
        @Volatile var resetWiredUsb: ((UsbDevice) -> Boolean)? = null

        /** The phone's playing state while a session runs; null when it ends. */
        @Volatile var onPhonePlaying: ((Boolean?) -> Unit)? = null

        /** Address the CarPlay listener binds to; null picks the car's network address. */
        @Volatile var listenHost: String? = null

        /**
         * Read by every listen(), so a change applies to the next attempt's listener.
         */
        @Volatile var listenPort: Int = 7000
    }
}
