package com.evtavan.openheadunit.aap

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.HostIntegration
import com.evtavan.openheadunit.aap.protocol.proto.MediaPlayback
import com.evtavan.openheadunit.connection.CommManager
import com.evtavan.openheadunit.connection.NativeAaHandshakeManager
import com.evtavan.openheadunit.connection.UsbAccessoryConnection
import com.evtavan.openheadunit.connection.UsbAccessoryMode
import com.evtavan.openheadunit.connection.UsbDeviceCompat
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.Settings
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The engine's foreground service: starts sessions by USB, Wi-Fi or self mode, follows their
 * state, and publishes the phone's now-playing data.
 */
class AapService : Service() {
    private val app by lazy { App.provide(this) }
    val commManager: CommManager get() = app.commManager
    val settings: Settings get() = app.settings
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val isSwitchingToAccessory = AtomicBoolean(false)
    var j8BluetoothMedia: J8BluetoothMedia? = null
        private set
    var hasEverConnected = false
    var accessoryHandshakeFailures = 0
    var isDestroying = false
        private set
    var wifiReadyTimeoutJob: Job? = null
        private set
    var screenOffTimestamp = 0L

    /** Listens for the phone coming in over Wi-Fi (native wireless); null while wireless is off. */
    @Volatile var wirelessServer: ServerSocket? = null
        private set
    var networkDiscovery: NetworkDiscovery? = null
        private set
    var rescanWithoutWaiting = false
    private var nativeAa: NativeAaHandshakeManager? = null
    /** The phone's accessory link while a USB session runs. */
    var usbConnection: UsbAccessoryConnection? = null
        private set

    var lastAaMediaMetadata: MediaPlayback.MediaMetaData? = null
        private set
    var cachedAaAlbumArtBitmap: Bitmap? = null
    val jaecooMedia: Boolean get() = JaecooClusterMusic.isSupported(this)
    private var mediaSession: MediaSessionCompat? = null
    val coverCard = CoverCard()

    private val wakeReceiver by lazy { WakeDetectReceiver(this) }
    private val nightModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AppLog.i("AapService: night mode is now ${settings.nightMode}")
        }
    }
    /** The phone comes back as an accessory after its switch: open it, as [checkUsb] does. */
    private val usbAttachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            if (UsbDeviceCompat.isInAccessoryMode(device)) checkUsb()
        }
    }
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "media-volume-offset", "navigation-volume-offset", "assistant-volume-offset" -> applyAudioGains()
            "j8-cover-card" -> updateCoverCard()
            "sync-media-session-aa-metadata" -> refreshMetadataForPrefsChange()
            "log-backend" -> syncLogBackendSafely()
            "wifi-connection-mode", "connection-modes" -> restartWifiModeIfIdle()
        }
    }

    /** What the J8 cover card shows: the track and its art, or nothing. */
    class CoverCard {
        @Volatile var shown: Triple<String, String, Bitmap?>? = null
            private set

        fun update(song: String, artist: String, art: Bitmap?) {
            shown = Triple(song, artist, art)
            J8PlayerBrowser.refresh()
        }

        fun clear() {
            shown = null
            J8PlayerBrowser.refresh()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        startForeground(NOTIFICATION_ID, notification(HostIntegration.appName))
        j8BluetoothMedia = J8BluetoothMedia.forDevice(this)
        mediaSession = J8PlayerSession.acquire(this)
        val wake = IntentFilter().apply {
            listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                "android.net.wifi.WIFI_STATE_CHANGED", "android.intent.action.ACTION_SHUTDOWN").forEach(::addAction)
        }
        ContextCompat.registerReceiver(this, wakeReceiver, wake, ContextCompat.RECEIVER_EXPORTED)
        ContextCompat.registerReceiver(this, nightModeReceiver, IntentFilter(ACTION_NIGHT_MODE), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, usbAttachReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), ContextCompat.RECEIVER_EXPORTED)
        settings.prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        commManager.onMediaMetadata = { meta ->
            lastAaMediaMetadata = meta
            scope.launch { applyAaMediaMetadata(scope, this@AapService, meta) }
        }
        scope.launch { commManager.connectionState.collect(ConnectionStateCollector(this@AapService)) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLog.i("AapService: ${intent?.action ?: "start"}")
        when (intent?.action) {
            ACTION_STOP_SERVICE -> {
                commManager.disconnect(userExit = true)
                stopSelf()
            }
            ACTION_START_SELF_MODE -> {
                selfMode = true
                scope.launch { if (!connectSelfMode()) AppLog.w("AapService: self mode did not connect") }
            }
            ACTION_START_WIRELESS, ACTION_START_WIRELESS_SCAN -> {
                selfMode = false
                initWifiMode()
            }
            ACTION_NATIVE_AA_POKE -> intent.getStringExtra(EXTRA_MAC)?.let { mac ->
                settings.autoStartBluetoothDeviceMacs = setOf(mac.uppercase())
                nativeAa?.takeIf { !it.isRunning }?.start()
            }
            ACTION_CHECK_USB, null -> {
                selfMode = false
                checkUsb()
            }
        }
        return if (HostIntegration.stickyService) START_STICKY else START_NOT_STICKY
    }

    /** Starts a session with a phone in accessory mode, or switches a plain phone into it. */
    private fun checkUsb() {
        if (commManager.isBusy()) return
        val usb = getSystemService(UsbManager::class.java) ?: return
        val devices = usb.deviceList.values.filter { usb.hasPermission(it) }
        val accessory = devices.firstOrNull { UsbDeviceCompat.isInAccessoryMode(it) }
        if (accessory != null) {
            val connection = UsbAccessoryConnection(usb, accessory).also { usbConnection = it }
            scope.launch { commManager.connect(connection) }
            return
        }
        val phone = devices.singleOrNull() ?: return
        if (HostIntegration.hostOwnsUsbSwitch || !isSwitchingToAccessory.compareAndSet(false, true)) return
        connectSingleUsbDevice(UsbAccessoryMode(usb), phone, this, UsbDeviceCompat(phone).getUniqueName())
    }

    /** Opens the wireless side for the stored Wi-Fi mode: the server the phone dials, and discovery. */
    fun initWifiMode() {
        val mode = WirelessScopePolicy.effectiveMode(settings.wifiConnectionMode, settings.connectionModes)
        if (mode == WirelessScopePolicy.NO_WIRELESS_MODE) return
        if (wirelessServer == null) {
            wirelessServer = runCatching { ServerSocket(WIRELESS_SERVER_PORT) }
                .onFailure { AppLog.w("AapService: wireless server: ${it.message}") }.getOrNull()
            wirelessServer?.let { server -> scope.launch { acceptPhones(server) } }
        }
        if (WifiModePolicy.usesWifiDirect(mode, 0, NativeTransport.entries[settings.nativeApTransport.coerceIn(0, 2)])) {
            if (nativeAa == null) nativeAa = NativeAaHandshakeManager(this, settings, WIRELESS_SERVER_PORT)
        }
        if (DiscoveryModePolicy.usesNetworkDiscovery(mode, 0)) {
            if (networkDiscovery == null) networkDiscovery = NetworkDiscovery(this)
            startDiscovery()
        }
    }

    private suspend fun acceptPhones(server: ServerSocket) {
        while (!server.isClosed) {
            val socket: Socket = runCatching { server.accept() }.getOrNull() ?: break
            if (commManager.isBusy()) socket.close() else connectCommManager(this, socket)
        }
    }

    fun startDiscovery() {
        val discovery = networkDiscovery ?: return
        if (!discovery.startScan()) rescanWithoutWaiting = true
    }

    fun launchAapProjectionActivity() {
        startActivity(Intent(this, AapProjectionActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    fun onConnected() {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification("Android Auto connected"))
    }

    fun onHandshakeFailed() {
        accessoryHandshakeFailures++
        AppLog.w("AapService: handshake failed ($accessoryHandshakeFailures in a row)")
    }

    fun onDisconnected(state: CommManager.ConnectionState.Disconnected) {
        J8Live.reset()
        HostIntegration.engineEvent(this, HostIntegration.EngineEvent.SESSION_ENDED, "clean=${state.isClean};userExit=${state.isUserExit}")
        lastAaMediaMetadata = null
        coverCard.clear()
        if (state.isUserExit || settings.killOnDisconnect) stopSelf()
        else if (wirelessServer != null) scope.launch { restartDiscoveryAfter(RESCAN_DELAY_MS) }
    }

    fun onScreenOnAutoStart() {
        if (!commManager.isBusy()) checkUsb()
    }

    fun onHibernateWake(reason: String) {
        AppLog.i("AapService: wake ($reason)")
        if (!commManager.isBusy() && wirelessServer != null) startDiscovery()
    }

    fun onPossibleWake(reason: String) = onHibernateWake(reason)

    /** Ends the session cleanly before the OS takes the link away, when the policy says so. */
    internal fun maybeTearDownBeforeLinkGoes(trigger: LinkLossTrigger, goAsync: () -> BroadcastReceiver.PendingResult) {
        if (!commManager.isBusy()) return
        val wireless = settings.lastConnectionType != "usb"
        val transport = NativeTransport.entries[settings.nativeApTransport.coerceIn(0, 2)]
        if (!LinkLossTeardownPolicy.shouldTearDown(trigger, settings.wifiConnectionMode, 0, transport, wireless)) return
        val pending = goAsync()
        scope.launch {
            try { commManager.disconnect(userExit = false) } finally { pending.finish() }
        }
    }

    fun syncLogBackendState() {
        AppLog.i("AapService: log backend ${settings.prefs.getString("log-backend", "logcat")}")
    }

    fun refreshMediaSessionMetadataForPrefsChange() {
        val meta = lastAaMediaMetadata ?: return
        applyAaMediaMetadataToSession(meta, cachedAaAlbumArtBitmap, null)
    }

    fun decodeAlbumArt(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    fun applyAaMediaMetadataToSession(meta: MediaPlayback.MediaMetaData, art: Bitmap?, artUri: String?) {
        val session = mediaSession ?: return
        session.setMetadata(MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "current")
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, meta.song)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, meta.artist)
            .apply { art?.let { putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it) } }
            .apply { artUri?.let { putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, it) } }
            .build())
        session.isActive = true
        J8Live.mediaSummary = "${meta.song} — ${meta.artist}"
        J8PlayerBrowser.refresh()
    }

    fun updateMediaNotification(meta: MediaPlayback.MediaMetaData) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification("${meta.song} — ${meta.artist}"))
    }

    private fun notification(text: String): android.app.Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, HostIntegration.serviceChannelName, NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(HostIntegration.appName)
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!HostIntegration.restartOnTaskRemoved) stopSelf()
    }

    override fun onDestroy() {
        isDestroying = true
        running = false
        settings.prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        runCatching { unregisterReceiver(wakeReceiver) }
        runCatching { unregisterReceiver(nightModeReceiver) }
        runCatching { unregisterReceiver(usbAttachReceiver) }
        commManager.onMediaMetadata = null
        commManager.disconnect(userExit = true)
        nativeAa?.stop()
        runCatching { wirelessServer?.close() }
        wirelessServer = null
        mediaSession?.let { J8PlayerSession.release() }
        mediaSession = null
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        @Volatile var selfMode = false
        /** Whether the service is alive in this process. */
        @Volatile var running = false
            private set

        const val ACTION_START_SELF_MODE = "com.example.openheadunit.ACTION_START_SELF_MODE"
        const val ACTION_START_WIRELESS = "com.example.openheadunit.ACTION_START_WIRELESS"
        const val ACTION_START_WIRELESS_SCAN = "com.example.openheadunit.ACTION_START_WIRELESS_SCAN"
        const val ACTION_NATIVE_AA_POKE = "com.example.openheadunit.ACTION_NATIVE_AA_POKE"
        const val ACTION_CHECK_USB = "com.example.openheadunit.ACTION_CHECK_USB"
        const val ACTION_STOP_SERVICE = "com.example.openheadunit.aap.action.STOP_SERVICE"
        const val ACTION_NIGHT_MODE = "com.evtavan.openheadunit.aap.action.REQUEST_NIGHT_MODE_UPDATE"
        const val EXTRA_MAC = "extra_mac"

        private const val CHANNEL_ID = "aa_service"
        private const val NOTIFICATION_ID = 0x4141
        private const val WIRELESS_SERVER_PORT = 5288
        private const val RESCAN_DELAY_MS = 3_000L
    }
}
