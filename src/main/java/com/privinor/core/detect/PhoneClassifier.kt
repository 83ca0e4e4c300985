package com.privinor.core.detect

import com.privinor.core.core.PhoneKind
import java.util.UUID

/**
 * What phone is this?
 *
 * Classification is evidence-based, driven by observable USB descriptors and Bluetooth properties.
 *
 * iPhone signals:
 *  1. Bluetooth UUID 00000000-deca-fade-deca-deafdecacafe (iAP2)
 *  2. USB Vendor ID 0x05AC (1452), unless the device is an iPad/iPod
 *  3. Bluetooth names containing "iPhone" / "iPad" (weak; only a hint)
 *
 * Android signals:
 *  - Google VID in AOA accessory mode
 *  - ADB, RNDIS or MTP USB interfaces
 *  - A known Android phone VID + a vendor-specific bulk interface
 *  - Bluetooth: the Android Auto SDP UUID 4de17a00-52cb-11e6-bdf4-0800200c9a66
 */
object PhoneClassifier {

    // The iAP2 Bluetooth service marker.
    val IAP2_BLUETOOTH_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")

    // Android Auto over Bluetooth SDP UUID.
    val ANDROID_AUTO_BLUETOOTH_UUID: UUID = UUID.fromString("4de17a00-52cb-11e6-bdf4-0800200c9a66")

    const val APPLE_VENDOR_ID = 1452        // 0x05AC

    /**
     * 0x18D1 is also in ANDROID_PHONE_VENDOR_IDS.
     */
    const val GOOGLE_VENDOR_ID = 6353       // 0x18D1

    // Bluetooth Major Device Class for "Phone" (BluetoothClass.Device.Major.PHONE).
    const val BLUETOOTH_MAJOR_PHONE = 0x200

    // AOA accessory-mode product IDs under VID 0x18D1.
    private val AOA_PRODUCT_IDS = 0x2D00..0x2D05

    // Known phone-signature vendor IDs (Apple handled separately).
    private val ANDROID_PHONE_VENDOR_IDS = setOf(
        0x04E8, // Samsung
        0x18D1, // Google
        0x2717, // Xiaomi
        0x2A70, // OnePlus
        0x22B8, // Motorola
        0x2D95, // vivo
        0x22D9, // OPPO/Realme
        0x0FCE, // Sony
        0x12D1, // Huawei
    )

    data class BluetoothDeviceInfo(
        val address: String,
        val name: String?,
        val uuids: Set<UUID>,
        val majorClass: Int?,
    )

    /**
     * hasBulkEndpoint defaults to true, so a caller that omits it lets any 0xFF/0xFF/0x00
     * interface count as vendor bulk.
     */
    data class UsbInterfaceInfo(
        val interfaceClass: Int,
        val subclass: Int,
        val protocol: Int,
        val hasBulkEndpoint: Boolean = true,
    )

    data class UsbDeviceInfo(
        val vendorId: Int,
        val productId: Int,
        val interfaces: List<UsbInterfaceInfo>,
        /** The descriptor's product string, or null when the device exposed none. */
        val productName: String? = null,
    )

    /**
     * An Apple product that cannot be the car's phone — an iPad/iPod.
     *
     * When the descriptor has a product string, it decides ("iPad"/"iPod"); otherwise the
     * PID does: 0x12AB (iPad) / 0x12AA (iPod).
     */
    fun isAppleNonPhone(device: UsbDeviceInfo): Boolean {
        if (device.vendorId != APPLE_VENDOR_ID) return false
        // A product string, when present, decides alone and case-insensitively; the PID is
        // consulted only without one. Example: no string and PID 0x12AB gives true.
        return device.productName?.let { it.contains("iPad", true) || it.contains("iPod", true) }
            ?: (device.productId == 0x12AB || device.productId == 0x12AA)
    }

    /** Classify a raw USB device. Apple is checked first (VID 0x05AC). */
    fun classifyUsb(device: UsbDeviceInfo): PhoneKind = when {
        // Must precede the APPLE_VENDOR_ID check, or every device with that VID would become
        // IPHONE.
        isAppleNonPhone(device) -> PhoneKind.UNKNOWN
        device.vendorId == APPLE_VENDOR_ID -> PhoneKind.IPHONE
        // Accessory mode decides regardless of interfaces.
        isAccessoryMode(device) -> PhoneKind.ANDROID
        device.interfaces.any { isAndroidInterface(it) } -> PhoneKind.ANDROID
        else -> {
            // VID alone is not enough: a GOOGLE_VENDOR_ID device outside the AOA PIDs still needs
            // a vendor bulk interface.
            val vidMatches = device.vendorId in ANDROID_PHONE_VENDOR_IDS
            val hasBulk = device.interfaces.any { isVendorBulk(it) }
            if (vidMatches && hasBulk) PhoneKind.ANDROID else PhoneKind.UNKNOWN
        }
    }

    /**
     * Any one matching interface marks the device ANDROID whatever its VID; APPLE_VENDOR_ID
     * devices never get here.
     */
    private fun isAndroidInterface(i: UsbInterfaceInfo): Boolean =
        // ADB.
        (i.interfaceClass == 0xFF && i.subclass == 0x42 && i.protocol == 0x01) ||
        // RNDIS (USB tethering).
        (i.interfaceClass == 0xE0 && i.subclass == 0x01 && i.protocol == 0x03) ||
            // RNDIS, miscellaneous-class form.
            (i.interfaceClass == 0xEF && i.subclass == 0x04 && i.protocol == 0x01) ||
            // MTP/PTP (still image class).
            (i.interfaceClass == 0x06 && i.subclass == 0x01 && i.protocol == 0x01)

    private fun isVendorBulk(i: UsbInterfaceInfo): Boolean =
        i.interfaceClass == 0xFF && i.subclass == 0xFF && i.protocol == 0x00 && i.hasBulkEndpoint

    /** True iff this Google device is already in AOA accessory mode (a phone). */
    fun isAccessoryMode(device: UsbDeviceInfo): Boolean =
        device.vendorId == GOOGLE_VENDOR_ID && device.productId in AOA_PRODUCT_IDS

    /**
     * Classify a Bluetooth device. Prefer the iAP2 UUID, fall back to the remembered kind,
     * then to the name, then to the Android Auto Bluetooth UUID.
     */
    fun classifyBluetooth(device: BluetoothDeviceInfo, remembered: PhoneKind?): PhoneKind = when {
        // Outranks the remembered kind: a device remembered as ANDROID that advertises this UUID
        // becomes IPHONE.
        device.uuids.contains(IAP2_BLUETOOTH_UUID) -> PhoneKind.IPHONE
        // A remembered UNKNOWN is treated as no memory; a real kind outranks the name and the
        // Android Auto UUID.
        remembered != null && remembered != PhoneKind.UNKNOWN -> remembered
        // Lowercased substring match; it is checked before the Android Auto UUID, so a matching
        // name wins over that UUID.
        device.name?.lowercase()?.let { it.contains("iphone") || it.contains("ipad") } == true ->
            PhoneKind.IPHONE
        device.uuids.contains(ANDROID_AUTO_BLUETOOTH_UUID) -> PhoneKind.ANDROID
        else -> PhoneKind.UNKNOWN
    }
}
