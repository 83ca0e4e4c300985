package com.privinor.core.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.KnownPhones
import com.privinor.core.detect.PhoneClassifier
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
    Tracks Bluetooth state and pairing: the adapter's name, bonding progress,
    and the classification of a just-paired phone through [PhoneClassifier].
*/
class PairingSession(context: Context) {

    sealed interface State {
        /** The Bluetooth adapter is missing or off. */
        data object BluetoothOff : State

        /** Waiting for a phone; `carName` is the adapter's name (null when
         *  it cannot be read). */
        data class Waiting(val carName: String?) : State

        /** Bonding in progress with [phoneName]. */
        data class Pairing(val phoneName: String?) : State

        /** Paired and classified. */
        data class Paired(
            val address: String,
            val phoneName: String?,
            val kind: PhoneKind,
        ) : State
    }

    private val app = context.applicationContext
    /**
     * Null when the device has no Bluetooth service; refresh then reports BluetoothOff.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter
    private val knownPhones = KnownPhones(app)

    /**
     * Stays Waiting with no name until start runs refresh.
     */
    private val _state = MutableStateFlow<State>(State.Waiting(null))
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Guards start and close so the receiver is registered at most once.
     */
    private var registered = false

    /** Registers the receiver once and refreshes the current state. */
    fun start() {
        if (!registered) {
            val filter = IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_UUID)
            }
            // Not exported, so other apps cannot deliver broadcasts to this receiver.
            ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            registered = true
        }
        refresh()
    }

    fun close() {
        // Unregistering an unknown receiver throws; that failure is swallowed so close can be
        // called repeatedly.
        if (registered) runCatching { app.unregisterReceiver(receiver) }
        registered = false
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Any adapter on/off change resets to BluetoothOff or Waiting, dropping Paired or
                // Pairing.
                BluetoothAdapter.ACTION_STATE_CHANGED -> refresh()
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = device(intent) ?: return
                    // Reading the name can throw without Bluetooth permission; the state then
                    // carries a null name.
                    val deviceName = runCatching { device.name }.getOrNull()
                    // A missing bond-state extra counts as BOND_NONE.
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                        BluetoothDevice.BOND_BONDING -> _state.value = State.Pairing(deviceName)
                        BluetoothDevice.BOND_NONE -> {
                            // A failed or cancelled bond leaves the Pairing state.
                            if (_state.value is State.Pairing) refresh()
                        }
                        BluetoothDevice.BOND_BONDED -> {
                            // Classify with the UUIDs known now, then ask for a
                            // fresh SDP read; its result arrives as ACTION_UUID.
                            classify(device, device.uuids?.map { it.uuid }?.toSet() ?: emptySet())
                            // A refused SDP request is ignored; the bond-time verdict then stands.
                            @Suppress("DEPRECATION")
                            runCatching { device.fetchUuidsWithSdp() }
                        }
                    }
                }
                BluetoothDevice.ACTION_UUID -> {
                    // Reclassify the paired phone with the UUIDs carried by
                    // this intent.
                    val device = device(intent) ?: return
                    // A late UUID result for another device, or one arriving after leaving Paired,
                    // is ignored rather than overwriting the state.
                    val paired = _state.value as? State.Paired ?: return
                    if (!paired.address.equals(device.address, ignoreCase = true)) return
                    classify(device, uuids(intent))
                }
            }
        }
    }

    private fun refresh() {
        _state.value = when {
            adapter == null || !adapter.isEnabled -> State.BluetoothOff
            else -> State.Waiting(carName = runCatching { adapter?.name }.getOrNull())
        }
    }

    private fun classify(device: BluetoothDevice, uuids: Set<UUID>) {
        val deviceName = runCatching { device.name }.getOrNull()
        val kind = PhoneClassifier.classifyBluetooth(
            PhoneClassifier.BluetoothDeviceInfo(
                address = device.address,
                name = deviceName,
                uuids = uuids,
                majorClass = runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull(),
            ),
            null,
        )
        // Remember only verdicts backed by proof: an iPhone, or a device
        // advertising the Android Auto Bluetooth UUID.
        if (kind == PhoneKind.IPHONE || uuids.contains(PhoneClassifier.ANDROID_AUTO_BLUETOOTH_UUID)) {
            knownPhones.remember(device.address, kind)
        }
        // State becomes Paired even when the verdict is not remembered.
        _state.value = State.Paired(device.address, deviceName, kind)
    }

    companion object {
        /** The system request to make this device discoverable for 300
         *  seconds. */
        fun discoverableIntent(): Intent =
            Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300)

        /**
         * From API 33 the typed overload is used; earlier releases only have the deprecated
         * untyped one.
         */
        private fun device(intent: Intent): BluetoothDevice? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            }

        /**
         * Non-ParcelUuid entries are dropped and a missing extra yields an empty set, so
         * reclassification then sees no UUIDs.
         */
        private fun uuids(intent: Intent): Set<UUID> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID, ParcelUuid::class.java)?.toList()
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)?.filterIsInstance<ParcelUuid>()
            }.orEmpty().map { it.uuid }.toSet()
    }
}
