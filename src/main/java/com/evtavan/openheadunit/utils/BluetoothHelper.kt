package com.evtavan.openheadunit.utils

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.evtavan.openheadunit.aap.ExternalBtPolicy
import java.io.File

object BluetoothHelper {
    /** What hints at an external Bluetooth module on this unit, or null when nothing does. */
    val externalBtEvidence: String?
        get() = ExternalBtPolicy.detect(
            { File(it).exists() },
            { key -> systemProperty(key) },
        )

    /**
     * Whether the hands-free (HFP) link is up: to [address] when given, else to any phone. Null
     * when the unit will not say (no adapter or no permission).
     */
    fun handsFreeLinkState(context: Context, address: String? = null): Boolean? = try {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        when {
            adapter == null -> null
            address == null -> adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
            else -> deviceConnectionState(adapter.getRemoteDevice(address))
        }
    } catch (e: SecurityException) {
        null
    }

    /** Whether [device] has any connection, through the hidden BluetoothDevice.isConnected; null when unknown. */
    fun deviceConnectionState(device: BluetoothDevice): Boolean? = try {
        BluetoothDevice::class.java.getMethod("isConnected").invoke(device) as? Boolean
    } catch (e: Exception) {
        null
    }

    private fun systemProperty(key: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as? String
    } catch (e: Exception) {
        null
    }
}
