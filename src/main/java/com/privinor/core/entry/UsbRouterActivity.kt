/*
 * Handles a USB attach intent delivered to this activity, whether at launch or as a new intent,
 * and then finishes. route ignores other actions, reads the UsbDevice, describes its interfaces
 * for PhoneClassifier, logs the result and stops on UNKNOWN. It then claims the device through
 * UsbWatcher's shared set of handled device names, so only one of this activity and the watcher
 * dispatches a given attach. Only after that does it resolve a name and hand the original intent
 * to Connection. UsbWatcher also uses the companion helpers usbDevice and describe.
 */
package com.privinor.core.entry

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.privinor.core.connection.Connection
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.PhoneClassifier
import com.privinor.core.detect.UsbPhoneNames
import com.privinor.core.diagnostics.EventLog

// Routes an attached USB device by what PhoneClassifier makes of it.
class UsbRouterActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        route(intent)
        // The activity never sets a view and does all its work inside route, so it finishes at
        // once.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        route(intent)
        finish()
    }

    private fun route(intent: Intent) {
        if (intent.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        // A missing device extra ends routing here.
        val device = usbDevice(intent) ?: return
        val kind = PhoneClassifier.classifyUsb(describe(device))
        // With vendor 0x1234 and product 0xab, the message reads "USB 1234:00ab -> " followed by
        // the kind, since each id is padded to four hex digits.
        Log.i(TAG, "USB %04x:%04x -> %s".format(device.vendorId, device.productId, kind))
        EventLog.add("USB", "%04x:%04x -> %s".format(device.vendorId, device.productId, kind))
        if (kind == PhoneKind.UNKNOWN) return
        // UsbWatcher may already have routed this attach. Claim it: if we lose
        // to the watcher, leave the dispatch to it so the device isn't handled twice.
        if (!UsbWatcher.get(this).claim(device)) {
            Log.i(TAG, "USB attach already routed by the watcher")
            return
        }
        val name = UsbPhoneNames.resolve(this, kind, device)
        // The intent passed on is the one the system delivered, not a rebuilt one.
        Connection.get(this).onUsbPhone(kind, name, intent)
    }

    companion object {
        private const val TAG = "CarLink-USB"

        /**
         * From API 33 (TIRAMISU) on, the typed overload is used, and older releases use the
         * deprecated untyped one; either returns null when the extra is absent.
         */
        fun usbDevice(intent: Intent): UsbDevice? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

        /**
         * There is one UsbInterfaceInfo per interface, in index order. Any exception from reading
         * productName becomes a null name.
         */
        fun describe(device: UsbDevice): PhoneClassifier.UsbDeviceInfo = PhoneClassifier.UsbDeviceInfo(
            device.vendorId,
            device.productId,
            List(device.interfaceCount) { i ->
                val iface = device.getInterface(i)
                PhoneClassifier.UsbInterfaceInfo(
                    iface.interfaceClass,
                    iface.interfaceSubclass,
                    iface.interfaceProtocol,
                    // Whether the interface has any bulk endpoint.
                    (0 until iface.endpointCount).any { e ->
                        iface.getEndpoint(e).type == UsbConstants.USB_ENDPOINT_XFER_BULK
                    },
                )
            },
            runCatching { device.productName }.getOrNull(),
        )
    }
}
