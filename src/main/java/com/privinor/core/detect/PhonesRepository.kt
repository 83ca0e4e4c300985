package com.privinor.core.detect

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.privinor.core.core.PhoneKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The phones bonded to this head unit, with their kind and link state, kept fresh from Bluetooth broadcasts. */
@SuppressLint("MissingPermission")
class PhonesRepository(context: Context) {
    private val app = context.applicationContext
    private val known = KnownPhones(app)
    private val linked = mutableSetOf<String>()
    private val _phones = MutableStateFlow<List<PairedPhone>>(emptyList())
    private val _availability = MutableStateFlow(BluetoothAvailability.READY)
    val phones: StateFlow<List<PairedPhone>> = _phones
    val availability: StateFlow<BluetoothAvailability> = _availability
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            val address = device?.address?.let(KnownPhones::normalize)
            when (intent.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> address?.let { synchronized(linked) { linked += it } }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> address?.let { synchronized(linked) { linked -= it } }
            }
            refresh()
        }
    }

    fun start() {
        if (registered) return
        registered = true
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_NAME_CHANGED)
        }
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        refresh()
    }

    fun stop() {
        if (!registered) return
        registered = false
        runCatching { app.unregisterReceiver(receiver) }
    }

    /** Reads the bonded devices again; only phones (or devices known as phones) are listed. */
    fun refresh() {
        val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        _availability.value = when {
            adapter == null -> BluetoothAvailability.UNSUPPORTED
            !permitted -> BluetoothAvailability.NO_PERMISSION
            !adapter.isEnabled -> BluetoothAvailability.OFF
            else -> BluetoothAvailability.READY
        }
        if (_availability.value != BluetoothAvailability.READY) {
            _phones.value = emptyList()
            return
        }
        val bonded = runCatching { adapter!!.bondedDevices.orEmpty() }.getOrDefault(emptySet())
        _phones.value = bonded.mapNotNull { device ->
            val address = KnownPhones.normalize(device.address)
            val major = runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull()
            val info = PhoneClassifier.BluetoothDeviceInfo(
                address, device.name, device.uuids.orEmpty().map { it.uuid }.toSet(), major,
            )
            val kind = PhoneClassifier.classifyBluetooth(info, known.kindOf(address))
            if (kind == PhoneKind.UNKNOWN && major != BluetoothClass.Device.Major.PHONE) return@mapNotNull null
            val name = known.nameOf(address) ?: device.name ?: address
            PairedPhone(address, name, kind, synchronized(linked) { address in linked } || isConnected(device))
        }.sortedWith(compareByDescending<PairedPhone> { it.connected }.thenBy { it.name })
    }

    /** The user says which kind this phone is. */
    fun setKind(address: String, kind: PhoneKind) {
        known.remember(address, kind)
        refresh()
    }

    /** Forgets the phone and drops its bond; false when the bond could not be removed. */
    fun forget(address: String): Boolean {
        known.forget(address)
        val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter
        val removed = runCatching {
            val device = adapter!!.getRemoteDevice(address.uppercase())
            device.bondState == BluetoothDevice.BOND_NONE ||
                BluetoothDevice::class.java.getMethod("removeBond").invoke(device) == true
        }.getOrDefault(false)
        refresh()
        return removed
    }

    /** The hidden `isConnected`, by reflection; anything failing reads as not connected. */
    private fun isConnected(device: BluetoothDevice): Boolean =
        runCatching { BluetoothDevice::class.java.getMethod("isConnected").invoke(device) == true }.getOrDefault(false)
}
