package com.privinor.core.connection.aa

import android.hardware.usb.UsbDevice

/**
 * Device/OS operations the reconnect policy needs, abstracted so the policy can run against a test
 * double: USB detection + permission, the AOA switch, Wi-Fi-Direct group inspection, starting the
 * library's service, and small timing helpers.
 *
 * [DiAutoEngineAccess] is the real implementation. All sequencing stays in [AaCommandHandler]; this
 * interface is only the leaf operations.
 */
interface AaEngineAccess {
    // --- USB accessory -------------------------------------------------------
    /** The phone to switch; null if absent. */
    fun currentDevice(previous: UsbDevice): UsbDevice?
    /** A plain Android phone to switch, or null. */
    fun plainAndroidPhone(): UsbDevice?
    /** The accessory endpoint; null when absent. */
    fun accessoryDevice(): UsbDevice?
    /** Whether [device] is the AOA accessory. */
    fun isAccessory(device: UsbDevice): Boolean
    fun hasUsbPermission(device: UsbDevice): Boolean
    /**
     * Returns nothing, so any answer has to arrive separately, for example as the usb_permission
     * command.
     */
    fun requestUsbPermission(device: UsbDevice)
    /** Switches [device] into accessory mode. Returns the switch result. */
    fun switchToAccessory(device: UsbDevice): Boolean
    /** Resets [device] on the USB bus. */
    fun resetUsb(device: UsbDevice): Boolean
    /** Human-readable name of [device]. */
    fun deviceName(device: UsbDevice): String?
    /** Starts the library's service with [action]; false when it could not be started. */
    fun startService(action: String?, mac: String? = null): Boolean
    /** Brings the dialer to the foreground. */
    fun bringToFront()
    /** Whether the dialer is in the foreground. */
    fun inFront(): Boolean
    // --- Engine state --------------------------------------------------------
    /** True while an engine session is live or the service is running. */
    val isBusy: Boolean
    /**
     * Narrower than isBusy, which also counts a live engine session.
     */
    val isServiceRunning: Boolean
    /** Clears the cached BSSID so a reconnect's first attempt is not skipped. */
    fun resetStaticBssid()

    // --- Wi-Fi Direct -------------------------------------------------------
    /** Live group reading. */
    fun currentGroup(): P2pGroupReading
    /** Removes the current Wi-Fi Direct group. */
    fun removeGroup()
    /** Toggles a USB-only session. */
    var usbOnlySession: Boolean
    /** Sets the address the service pokes for presence. */
    var pokeTargets: String?
    /** Toggles the hidden bottom-strip claim for the current session. */
    var claimHiddenBottomStrip: Boolean
    /** Whether the group is kept when the session stops. */
    var keepGroupOnStop: Boolean
    /** Network name of the kept group. */
    fun keptGroupName(): String?
    /** Recorded group name. */
    fun recordedGroupName(): String?
    /** The wireless session configuration. */
    fun wirelessConfig(): WirelessConfig
    // --- Timing & clock (injected so the policy runs deterministically in tests) ---
    fun sleep(millis: Long)
    /**
     * The policy reads time here, not from the system clock, so a test double can advance it
     * together with sleep.
     */
    fun now(): Long
}
