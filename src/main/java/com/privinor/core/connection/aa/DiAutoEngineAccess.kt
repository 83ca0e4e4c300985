/*
 * Implements AaEngineAccess against Android system services and the app's settings and
 * HostIntegration flags, so the engine reaches service state, Wi-Fi P2P groups and USB devices
 * through one object. Wi-Fi P2P queries go through withChannel, which opens a channel, blocks on a
 * latch for at most P2P_TIMEOUT_MILLIS and then closes it. USB permission work runs on its own
 * thread and reports back by broadcast to AaCommandReceiver, using currentDevice to re-find a
 * device that may have re-enumerated. Several properties simply read and write shared
 * HostIntegration flags.
 */
package com.privinor.core.connection.aa

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.HostIntegration
import com.evtavan.openheadunit.aap.AapService
import com.evtavan.openheadunit.connection.UsbAccessoryMode
import com.evtavan.openheadunit.connection.UsbDeviceCompat
import com.evtavan.openheadunit.utils.Settings
import com.privinor.core.connection.CarLinkCore
import com.privinor.core.connection.CarLinkHost
import com.privinor.core.connection.UsbReset
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.PhoneClassifier
import com.privinor.core.detect.UsbAttachTimes
import com.privinor.core.entry.UsbRouterActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Device-IO side of the AA engine, backed by the real Android stack: starting the service,
 * Wi-Fi P2P group queries, and USB accessory detection, permission and switching.
 */
internal class DiAutoEngineAccess(context: Context) : AaEngineAccess {

    /**
     * The application context is kept so this object holds no reference to an Activity or Service
     * context.
     */
    private val app = context.applicationContext
    /**
     * A getter rather than a stored value, so every access fetches the settings object from
     * App.provide again.
     */
    private val settings get() = App.provide(app).settings

    /**
     * True only if an AapService entry is listed and its started flag is set.
     */
    override val isServiceRunning: Boolean
        get() {
        val am = app.getSystemService(ActivityManager::class.java) ?: return false
        val name = AapService::class.java.name
        // getRunningServices is deprecated but still reports the caller's own services.
        @Suppress("DEPRECATION")
        return am.getRunningServices(Integer.MAX_VALUE).any { it.service.className == name && it.started }
    }

    override val isBusy: Boolean get() = App.provide(app).commManager.isBusy()

    /**
     * Returns true when startForegroundService does not throw; the action and the "extra_mac"
     * extra are set only when non-null.
     */
    override fun startService(action: String?, mac: String?): Boolean {
        val intent = Intent(app, AapService::class.java).apply {
            action?.let { this.action = it }
            mac?.let { putExtra("extra_mac", it) }
        }
        return runCatching { ContextCompat.startForegroundService(app, intent) }
            .onFailure {
                // Log, don't swallow silently: an OS refusal must be diagnosable.
                Log.w(TAG, "AapService $action refused: ${it::class.java.simpleName}: ${it.message}")
            }
            .isSuccess
    }

    override fun inFront(): Boolean {
        // Below API 34 this returns true without asking the system.
        if (Build.VERSION.SDK_INT < 34) return true        // only checked on API 34+
        val am = app.getSystemService(ActivityManager::class.java)
        // True if any listed app process has foreground importance; a missing ActivityManager
        // gives an empty list and so false.
        return am?.runningAppProcesses.orEmpty()
            .any { it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
    }

    override fun bringToFront() {
        // The host decides where "home" is.
        CarLinkCore.config.host.openHome(app, CarLinkHost.OpenReason.ENGINE_START)
    }

    /**
     * A null static BSSID becomes "0", the same value resetStaticBssid writes, so readers always
     * get a non-null string.
     */
    override fun wirelessConfig(): WirelessConfig = settings.let {
        WirelessConfig(
            mode = it.wifiConnectionMode,
            transport = it.nativeApTransport,
            hotspotInterface = it.hotspotInterface,
            hotspotSsid = it.hotspotSsid,
            hotspotPassword = it.hotspotPassword,
            staticBssid = it.staticBSSID ?: "0",
        )
    }

    /**
     * Only the first entry of the stored set is exposed. Setting a MAC replaces the whole set with
     * its upper-case form, and setting null stores an empty set.
     */
    override var pokeTargets: String?
        get() = settings.autoStartBluetoothDeviceMacs.firstOrNull()
        set(mac) {
        val targets = setOfNotNull(mac?.uppercase())
        settings.autoStartBluetoothDeviceMacs = targets
        // Mirror the targets to device storage as well.
        Settings.syncAutoStartBtMacsToDeviceStorage(app, targets)
    }

    override fun keptGroupName(): String? = settings.wifiDirectGroupIdentity?.networkName

    /**
     * Read from the private "p2p_ownership" preferences; null when no "network_name" was saved.
     */
    override fun recordedGroupName(): String? =
        app.getSharedPreferences("p2p_ownership", Context.MODE_PRIVATE)
            .getString("network_name", null)

    /**
     * Stays UNKNOWN if the callback does not arrive within the timeout or the request throws; a
     * null group from the callback becomes NONE.
     */
    override fun currentGroup(): P2pGroupReading = withChannel { p2p, ch ->
        var reading = P2pGroupReading.UNKNOWN
        val done = CountDownLatch(1)
        runCatching {
            p2p.requestGroupInfo(ch) { g ->
                reading = if (g == null) P2pGroupReading.NONE
                          else P2pGroupReading(known = true, name = g.networkName, isOwner = g.isGroupOwner)
                done.countDown()
            }
        }.onFailure { Log.w(TAG, "requestGroupInfo failed: ${it::class.java.simpleName}: ${it.message}"); done.countDown() }
        done.await(P2P_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        reading
    } ?: P2pGroupReading.UNKNOWN

    /**
     * Blocks until the removal succeeds, fails, throws or times out; the outcome is not returned,
     * and a failure reason is only logged.
     */
    override fun removeGroup() {
        withChannel { p2p, ch ->
            val done = CountDownLatch(1)
            runCatching {
                p2p.removeGroup(ch, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() { done.countDown() }
                    override fun onFailure(reason: Int) {
                        Log.w(TAG, "removeGroup failed: $reason")
                        done.countDown()
                    }
                })
            }.onFailure { done.countDown() }
            done.await(P2P_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Initialize a Wi-Fi P2P channel, run [block] with it, then close the channel (the close is
     * API 27+; older platforms skip it). Returns null when P2P is unavailable on this device or
     * the channel cannot be initialized.
     */
    private fun <T> withChannel(
        block: (WifiP2pManager, WifiP2pManager.Channel) -> T,
    ): T? {
        val p2p = app.getSystemService(WifiP2pManager::class.java) ?: return null
        // A throwing or null initialize both make this return null, which currentGroup maps to
        // UNKNOWN.
        val ch = runCatching { p2p.initialize(app, Looper.getMainLooper(), null) }.getOrNull() ?: return null
        return try {
            block(p2p, ch)
        } finally {
            // Runs even when the block throws, so each call releases the channel it opened.
            if (Build.VERSION.SDK_INT >= 27) runCatching { ch.close() }
        }
    }

    override fun resetStaticBssid() { settings.staticBSSID = "0" }

    override var claimHiddenBottomStrip: Boolean
        get() = HostIntegration.claimHiddenBottomStrip
        set(claim) { HostIntegration.claimHiddenBottomStrip = claim }

    override fun isAccessory(device: UsbDevice): Boolean = UsbDeviceCompat.isInAccessoryMode(device)

    override fun hasUsbPermission(device: UsbDevice): Boolean =
        app.getSystemService(UsbManager::class.java)?.hasPermission(device) == true

    override fun requestUsbPermission(device: UsbDevice) {
        val usb = app.getSystemService(UsbManager::class.java) ?: return
        // FLAG_MUTABLE on API 31+ lets the system add the grant result to the reply intent.
        // FLAG_UPDATE_CURRENT with the fixed request code means a later request replaces the
        // extras, so the newest target is the one reported.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)

        // Wait for a default grant on a helper thread, then act on the device as it is
        // currently attached.
        Thread({
            // Waits for a grant and returns the device to act on; currentDevice lets it follow a
            // phone that re-attached under a new name.
            val target = UsbAttachTimes.awaitDefaultGrant(
                device = device,
                current = ::currentDevice,
                nameOf = { it.deviceName },
                granted = usb::hasPermission,
                attachedAt = UsbAttachTimes::attachedAt,
                now = { SystemClock.elapsedRealtime() },
                sleep = { Thread.sleep(it) },
            )
            // An explicit receiver class keeps the reply inside this app whichever path sends it.
            val reply = Intent("com.privinor.app.action.AA2_COMMAND")
                .setClass(app, AaCommandReceiver::class.java)
                .putExtra("command", "usb_permission")
                .putExtra("usb_device", target)
            // If the grant already arrived, the same reply is sent directly with permission=true
            // and the system dialog is skipped.
            if (usb.hasPermission(target)) {
                app.sendBroadcast(Intent(reply).putExtra("permission", true))
                return@Thread
            }
            usb.requestPermission(
                target,
                PendingIntent.getBroadcast(app, USB_PERMISSION_REQUEST, reply, flags),
            )
        }, "carlink-aa-usb-permission").start()
    }

    /**
     * Returns false when UsbManager is missing or the switch throws; otherwise it returns what
     * connectAndSwitch reports.
     */
    override fun switchToAccessory(device: UsbDevice): Boolean {
        val usb = app.getSystemService(UsbManager::class.java) ?: return false
        return runCatching { UsbAccessoryMode(usb).connectAndSwitch(device, settings.useLibusb) }
            // A throw from the switch is logged, never masked.
            .onFailure { Log.w(TAG, "AOA switch threw ${it::class.java.simpleName}: ${it.message}") }
            .getOrDefault(false)
    }

    override fun resetUsb(device: UsbDevice): Boolean = UsbReset.reset(app, device)

    override fun deviceName(device: UsbDevice): String = UsbDeviceCompat(device).getUniqueName()

    /**
     * Matches in three passes of decreasing strictness: same device name, then same vendor and
     * product ID, then same vendor or any accessory-mode device. For example, a phone that
     * re-attaches with a new name and product ID after an accessory switch is still found by the
     * third pass.
     */
    override fun currentDevice(previous: UsbDevice): UsbDevice? {
        val connected = app.getSystemService(UsbManager::class.java)?.deviceList?.values.orEmpty()
        return connected.firstOrNull { it.deviceName == previous.deviceName }
            ?: connected.firstOrNull {
                it.vendorId == previous.vendorId && it.productId == previous.productId
            }
            ?: connected.firstOrNull {
                it.vendorId == previous.vendorId || UsbDeviceCompat.isInAccessoryMode(it)
            }
    }

    override fun accessoryDevice(): UsbDevice? =
        app.getSystemService(UsbManager::class.java)?.deviceList?.values
            ?.firstOrNull { UsbDeviceCompat.isInAccessoryMode(it) }

    /**
     * A classification that throws counts as not Android, so one unreadable device cannot stop the
     * scan of the rest.
     */
    override fun plainAndroidPhone(): UsbDevice? =
        app.getSystemService(UsbManager::class.java)?.deviceList?.values
            ?.firstOrNull { device ->
                !UsbDeviceCompat.isInAccessoryMode(device) &&
                    runCatching {
                        PhoneClassifier.classifyUsb(UsbRouterActivity.describe(device)) ==
                            PhoneKind.ANDROID
                    }.getOrDefault(false)
            }

    override var usbOnlySession: Boolean
        get() = HostIntegration.usbOnlySession
        set(usbOnly) { HostIntegration.usbOnlySession = usbOnly }

    override var keepGroupOnStop: Boolean
        get() = HostIntegration.keepWifiDirectGroupOnStop
        set(keep) { HostIntegration.keepWifiDirectGroupOnStop = keep }

    @Throws(InterruptedException::class)
    override fun sleep(millis: Long) = Thread.sleep(millis)

    /**
     * elapsedRealtime is monotonic and keeps counting through deep sleep, so differences between
     * calls stay valid across wall-clock changes.
     */
    override fun now(): Long = SystemClock.elapsedRealtime()

    private companion object {
        const val TAG = "CarLink-AA2"
        // The fixed request code makes repeated permission requests share one PendingIntent, which
        // FLAG_UPDATE_CURRENT then refreshes.
        const val USB_PERMISSION_REQUEST = 0x4141   // "AA"
        // Ceiling for a single Wi-Fi P2P group query or removal.
        const val P2P_TIMEOUT_MILLIS = 3_000L
    }
}
