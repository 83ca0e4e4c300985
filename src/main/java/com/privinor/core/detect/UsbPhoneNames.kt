package com.privinor.core.detect

import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbDevice
import com.privinor.core.connection.DeviceEnvironment
import com.privinor.core.core.PhoneKind
import java.util.Locale

/**
 * Builds a human name for a USB-attached phone:
 *
 *  1. the paired Bluetooth device of the same kind whose address was last connected;
 *  2. the only paired Bluetooth device of that kind, if there is exactly one;
 *  3. a name derived from the USB manufacturer string;
 *  4. a generic name for the kind.
 */
object UsbPhoneNames {

    fun resolve(context: Context, kind: PhoneKind, device: UsbDevice): String {
        val appContext = context.applicationContext
        val known = KnownPhones(appContext)

        // Reading paired devices can throw, for example without Bluetooth permission; any failure
        // counts as no paired devices.
        val chosen = runCatching {
            appContext.getSystemService(BluetoothManager::class.java)
                ?.adapter
                ?.bondedDevices
                .orEmpty()
                .filter { device -> known.kindOf(device.address) == kind }
                .mapNotNull { device -> device.name?.let { name -> device.address to name } }
        }.getOrDefault(emptyList())

        val lastAddress = DeviceEnvironment.lastPhoneAddress(appContext)
        // Addresses compare case-insensitively. A null last address matches nothing.
        chosen.firstOrNull { (address, _) -> address.equals(lastAddress, ignoreCase = true) }
            ?.let { return it.second }

        // Zero matches or several matches are both ambiguous and fall through.
        chosen.singleOrNull()?.let { return it.second }

        // A failed manufacturer read becomes null, which yields the generic name.
        val claimed = runCatching { device.manufacturerName }.getOrNull()
        return fallback(kind, claimed)
    }

    /**
     * "iPhone" for an iPhone; otherwise the capitalized manufacturer followed by
     * " phone", or "Android phone" when the manufacturer is missing or blank.
     */
    internal fun fallback(kind: PhoneKind, manufacturer: String?): String = when (kind) {
        // A manufacturer of "SAMSUNG" becomes "Samsung phone".
        PhoneKind.IPHONE -> "iPhone"
        else -> manufacturer?.takeIf { it.isNotBlank() }
            ?.lowercase(Locale.ROOT)
            ?.replaceFirstChar { it.titlecase(Locale.ROOT) }
            ?.let { "$it phone" }
            ?: "Android phone"
    }
}
