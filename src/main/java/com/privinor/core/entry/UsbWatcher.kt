package com.privinor.core.entry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.privinor.core.R
import com.privinor.core.connection.Connection
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.HeadUnitDetector
import com.privinor.core.detect.PhoneClassifier
import com.privinor.core.detect.UsbPhoneNames
import com.privinor.core.diagnostics.EventLog

/**
 * Routes phones that are already plugged in when started, routes phones that
 * attach later, and resets cleanly when they detach.
 */
class UsbWatcher private constructor(context: Context) {

    /**
     * Guards registration so repeated start calls only re-scan attached devices.
     */
    private var registered = false
    // Application context: the singleton is process-wide, so it must not pin an Activity.
    private val app = context.applicationContext
    private val usb = app.getSystemService(UsbManager::class.java)
    // Device names already routed, so a repeated attach isn't dispatched twice.
    private val handled = mutableSetOf<String>()
    /**
     * appleScan runs on the main thread and reposts itself until stop removes it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Periodically routes attached Apple devices (USB vendor id 0x05AC).
    private val appleScan = object : Runnable {
        override fun run() {
            // Every pass reaches all attached Apple devices. claim skips the ones already routed,
            // so only new attaches are dispatched.
            usb?.deviceList?.values.orEmpty()
                .filter { it.vendorId == PhoneClassifier.APPLE_VENDOR_ID }
                .forEach(::route)
            handler.postDelayed(this, APPLE_SCAN_MS)
        }
    }

    fun start() {
        if (!registered) {
            registered = true
            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            // The export flag is passed explicitly for releases that require one at registration.
            ContextCompat.registerReceiver(
                app, receiver, filter, ContextCompat.RECEIVER_EXPORTED,
            )
            // On FYT head units, also poll for attached Apple devices.
            if (HeadUnitDetector.isFyt) handler.postDelayed(appleScan, APPLE_SCAN_MS)
        }
        // Forget devices that are no longer attached (so a re-plug is routed again)
        // and route whatever is still attached.
        val present = usb?.deviceList?.values.orEmpty()
        // For example, with handled {A, B} and present {B, C}, handled becomes {B}. C is then
        // routed and B is skipped by claim.
        handled.retainAll(present.map { it.deviceName }.toSet())
        present.forEach(::route)
    }

    fun stop() {
        if (!registered) return
        registered = false
        handler.removeCallbacks(appleScan)
        // unregisterReceiver throws if the receiver is not registered, so failures are swallowed.
        // The handled set survives stop.
        runCatching { app.unregisterReceiver(receiver) }
    }

    /** True if this attach wasn't already routed (marks it handled); false if already handled. */
    fun claim(device: UsbDevice): Boolean = handled.add(device.deviceName)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a device extra are ignored.
            val device = UsbRouterActivity.usbDevice(intent) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> route(device)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Forgetting the name lets the next attach of the same device be routed again.
                    handled.remove(device.deviceName)
                    Connection.get(app).onUsbDetached()
                }
            }
        }
    }

    private fun route(device: UsbDevice) {
        // Claiming first means this path and UsbRouterActivity never both dispatch one attach.
        if (!claim(device)) return
        val info = UsbRouterActivity.describe(device)
        val kind = PhoneClassifier.classifyUsb(info)
        // Apple devices that aren't phones (such as an iPad) get a notice.
        if (PhoneClassifier.isAppleNonPhone(info)) {
            // The notice comes before the UNKNOWN check, so it shows even when no phone is routed.
            Toast.makeText(app, R.string.carlink_core_ipad_no_carplay, Toast.LENGTH_LONG).show()
        }
        Log.i(TAG, "USB %04x:%04x -> %s".format(device.vendorId, device.productId, kind))
        EventLog.add("USB", "%04x:%04x -> %s".format(device.vendorId, device.productId, kind))
        // UNKNOWN devices stay claimed until they detach or start finds them gone.
        if (kind == PhoneKind.UNKNOWN) return
        // There is no original intent here, so hand Connection an ATTACHED intent
        // carrying the device.
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
        Connection.get(app).onUsbPhone(kind, UsbPhoneNames.resolve(app, kind, device), attach)
    }

    companion object {
        private const val TAG = "CarLink-USB"
        private const val APPLE_SCAN_MS = 2_000L
        @Volatile private var instance: UsbWatcher? = null

        /**
         * This is double-checked locking. The first caller's context builds the instance, and
         * later contexts are ignored.
         */
        fun get(context: Context): UsbWatcher =
            instance ?: synchronized(this) {
                instance ?: UsbWatcher(context).also { instance = it }
            }
    }
}
