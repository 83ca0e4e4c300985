/*
 * Formats the fixed key=value rows that the connection log shows for Bluetooth adapter state, the
 * saved or automatic Bluetooth iPhone choice, and USB iPhone attach counts. Each function only
 * turns its arguments into a string and keeps no state; bond turns an Android bond-state constant
 * into a word and is reused by bluetoothSnapshot.
 */
package com.evvelin.xcertplay.orchestration

import android.bluetooth.BluetoothDevice

/** Pure wording for the wireless, USB, and Bluetooth diagnostic rows. */
object ConnectionDiagnosticLines {
    /**
     * Null cached values print as "unknown", so cachedServiceCount=null gives
     * "cachedServiceCount=unknown", but a null adapterEnabled prints as "enabled=null".
     */
    fun bluetoothSnapshot(
        point: String,
        adapterEnabled: Boolean?,
        bondState: Int,
        cachedServicesReadable: Boolean,
        cachedServiceCount: Int?,
        cachedIap2Service: Boolean?,
    ): String =
        "Bluetooth snapshot point=$point enabled=$adapterEnabled bondState=$bondState " +
            "bond=${bond(bondState)} cachedServicesReadable=$cachedServicesReadable " +
            "cachedServiceCount=${cachedServiceCount ?: "unknown"} " +
            "cachedIap2Service=${cachedIap2Service ?: "unknown"}"

    fun savedBluetoothIphone(bonded: Int, stillPaired: Boolean): String =
        "wireless Bluetooth iPhone choice=saved bonded=$bonded " +
            "savedStillPaired=$stillPaired"

    fun automaticBluetoothIphone(
        bonded: Int,
        bondedIphones: Int,
        directlyConnected: Int,
        connected: Int,
    ): String =
        "wireless Bluetooth iPhone choice=automatic bonded=$bonded " +
            "bondedIPhones=$bondedIphones directlyConnected=$directlyConnected " +
            "connected=$connected"

    fun usbIphone(
        attached: Boolean,
        deviceId: Int,
        attaches: Int,
        detaches: Int,
        permissionRequested: Boolean? = null,
    ): String {
        val state = if (attached) "attached" else "detached"
        // A null permissionRequested leaves the field out; true adds it after detaches, giving
        // "...detaches=2 permissionRequested=true".
        val permission = permissionRequested
            ?.let { " permissionRequested=$it" }
            .orEmpty()
        return "USB iPhone $state deviceId=$deviceId attaches=$attaches " +
            "detaches=$detaches$permission"
    }

    /**
     * Any value other than the three constants maps to "UNKNOWN"; bluetoothSnapshot logs both this
     * word and the raw number.
     */
    fun bond(bondState: Int): String = when (bondState) {
        BluetoothDevice.BOND_BONDED -> "BONDED"
        BluetoothDevice.BOND_BONDING -> "BONDING"
        BluetoothDevice.BOND_NONE -> "NONE"
        else -> "UNKNOWN"
    }
}
