/*
 * Reacts to car power-on broadcasts and Bluetooth phone connections. Boot-type actions may clear
 * an automatic pause, then open Home unless the preference is off or a session is active. ACL and
 * UUID broadcasts both go through onPhoneLink, which checks preferences and permission and
 * classifies the device. A known kind goes to act. An UNKNOWN kind after an ACL event starts an
 * SDP query, whose answer arrives on a temporary receiver kept alive with goAsync. act hands the
 * phone to a running session; otherwise it debounces per address and boot, requests a wireless
 * session for Android phones, and opens Home.
 */
package com.privinor.core.entry

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.privinor.core.connection.CarLinkCore
import com.privinor.core.connection.CarLinkHost
import com.privinor.core.connection.Connection
import com.privinor.core.core.PhoneKind
import com.privinor.core.detect.KnownPhones
import com.privinor.core.detect.PhoneClassifier
import com.privinor.core.diagnostics.EventLog
import com.privinor.core.settings.CarLinkPreferences
import java.util.UUID

/**
 * Wakes CarLink when the car starts or a phone connects.
 *
 *  - **Boot / power events** -> optionally open Home at car start
 *    ([CarLinkPreferences.startOnBoot]), unless a session is already running.
 *  - **Bluetooth ACL connected / UUID answer** -> a phone connected. Android
 *    phones get a wireless session request; other phone types raise Home.
 */
class SystemEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {

            in BOOT_ACTIONS -> {
                val prefs = CarLinkPreferences(context)
                // On this unit, clear an automatic connection pause left over
                // from the previous boot.
                if (Build.PRODUCT == "g7ph_t22_int" &&
                    intent.action == Intent.ACTION_BOOT_COMPLETED &&
                    prefs.clearPauseFromPreviousBoot()
                ) {
                    EventLog.add(
                        "CarLink",
                        "J8 boot: cleared automatic connection pause from the previous boot",
                    )
                }
                val startCar = prefs.startOnBoot
                // Session state is read only when starting with the car is on; a failure reading
                // it counts as inactive, so Home still opens.
                val active = startCar && runCatching {
                    Connection.get(context).state.value.isActive
                }.getOrDefault(false)
                EventLog.add(
                    "CarLink",
                    "wake broadcast ${intent.action}; start with the car " +
                        when {
                            !startCar -> "off"
                            active -> "on: a session is running, Home stays behind"
                            else -> "on: opening Home"
                        }
                )
                if (startCar && !active) {
                    Connection.onCarStarted(context)
                    CarLinkCore.config.host.openHome(context, CarLinkHost.OpenReason.BOOT)
                }
            }

            // At ACL time the device's cached UUIDs may be missing; the later UUID broadcast
            // carries the service records themselves.
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                onPhoneLink(context, intent, sdpDone = false)
            }

            BluetoothDevice.ACTION_UUID -> {
                onPhoneLink(context, intent, sdpDone = true)
            }
        }
    }

    /** Classifies both Bluetooth answers and reacts once enough data exists. */
    private fun onPhoneLink(context: Context, intent: Intent, sdpDone: Boolean) {
        val prefs = CarLinkPreferences(context)
        // Auto-connect being off returns without a log entry, while a pause or a missing
        // permission is recorded in EventLog.
        if (!prefs.autoConnectBluetooth) return
        if (prefs.autoConnectPaused) {
            EventLog.add(
                "CarLink",
                "phone Bluetooth connected; automatic start paused after the driver stopped",
            )
            return
        }
        // On API 31 and later, reading the device's name, class and UUIDs requires
        // BLUETOOTH_CONNECT.
        if (!hasBluetoothPermission(context)) {
            EventLog.add(
                "CarLink",
                "phone Bluetooth connected; ignored: Nearby devices permission not granted",
            )
            return
        }
        val device = intent.bluetoothDevice() ?: return
        // A null cached UUID list becomes an empty set, which can push classify towards UNKNOWN.
        val uuids = when {
            sdpDone -> intent.parcelUuids()
            else -> device.uuids?.map { it.uuid }?.toSet().orEmpty()
        }
        val kind = classify(context, device, uuids)
        Log.i(TAG, "Bluetooth link sdp=$sdpDone -> $kind")
        if (kind == PhoneKind.UNKNOWN) {
            // Not enough data yet: query the phone's service records.
            if (!sdpDone) awaitSdp(context, device)
            return
        }
        act(context, device, kind)
    }

    /** Classifies the device from its name, class and service UUIDs, plus any kind remembered for its address. */
    private fun classify(context: Context, device: BluetoothDevice, uuids: Set<UUID>): PhoneKind {
        // runCatching turns any exception from reading the name or class into null instead of
        // failing the receiver.
        val bt = PhoneClassifier.BluetoothDeviceInfo(
            device.address,
            runCatching { device.name }.getOrNull(),
            uuids,
            runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull(),
        )
        return PhoneClassifier.classifyBluetooth(bt, KnownPhones(context).kindOf(device.address))
    }

    private fun act(context: Context, device: BluetoothDevice, kind: PhoneKind) {
        val address = device.address
        // Sessions marked active take every classified phone without debouncing and without
        // raising Home.
        val state = Connection.get(context).state.value
        if (state.isActive) {
            // A session is already running: hand the phone to it and keep
            // Home in the background.
            Log.i(
                TAG,
                "Bluetooth $kind link during a ${state.engine} session; Home stays in the background",
            )
            Connection.get(context).onBluetoothPhone(address, kind, runCatching { device.name }.getOrNull())
            return
        }
        // A debounced link returns before anything is logged to EventLog or Home is opened.
        if (!debounce(context, address)) {
            Log.i(TAG, "Bluetooth $kind link debounced")
            return
        }
        val name = runCatching { device.name }.getOrNull()
        if (kind == PhoneKind.ANDROID) {
            EventLog.add(
                "CarLink",
                "Android phone Bluetooth connected; requesting wireless session from receiver",
            )
            // Only ANDROID phones request a wireless session; every classified kind then opens
            // Home with the address, kind and name.
            Connection.onBluetoothPhone(context, address, kind, name)
        } else {
            EventLog.add("CarLink", "phone Bluetooth connected ($kind); opening Home")
        }
        CarLinkCore.config.host.openHome(
            context,
            CarLinkHost.OpenReason.PHONE,
            address,
            kind,
            name,
        )
    }

    /**
     * Asks the phone for its service records and reacts to the answer.
     */
    private fun awaitSdp(context: Context, device: BluetoothDevice) {
        val app = context.applicationContext
        // goAsync keeps the broadcast pending after onReceive returns. finish must release it
        // exactly once, and the finished flag guards this across the answer, the timeout and the
        // refusal paths, all of which run on the main thread.
        val pending = goAsync()
        val handler = Handler(Looper.getMainLooper())
        var finished = false
        // lateinit because finish refers to the receiver before the object is created.
        lateinit var receiver: BroadcastReceiver

        val finish: () -> Unit = {
            if (!finished) {
                finished = true
                // Unregistering a receiver that is not registered throws, so the failure is
                // swallowed.
                runCatching { app.unregisterReceiver(receiver) }
                pending.finish()
            }
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val answered = intent.bluetoothDevice() ?: return
                // UUID answers for other devices are skipped without finishing, so waiting
                // continues; addresses compare case-insensitively.
                if (!answered.address.equals(device.address, true)) return
                val kind = classify(app, answered, intent.parcelUuids())
                Log.i(TAG, "Bluetooth SDP answer -> $kind")
                if (kind != PhoneKind.UNKNOWN) act(app, answered, kind)
                finish()
            }
        }

        // Exported because the ACTION_UUID broadcast comes from the system Bluetooth stack, not
        // from this app.
        ContextCompat.registerReceiver(
            app, receiver,
            IntentFilter(BluetoothDevice.ACTION_UUID),
            ContextCompat.RECEIVER_EXPORTED,
        )
        // After 12 s with no matching answer the pending result is released anyway; the log shows
        // 12000 / 1000 = 12.
        handler.postDelayed(
            {
                if (!finished) Log.i(TAG, "Bluetooth SDP gave no answer in ${SDP_TIMEOUT_MILLIS / 1000} s")
                finish()
            },
            SDP_TIMEOUT_MILLIS,
        )
        // A false return or an exception both mean no query started, so the timeout is dropped and
        // waiting ends at once.
        val started = runCatching { device.fetchUuidsWithSdp() }.getOrDefault(false)
        if (!started) {
            Log.i(TAG, "Bluetooth SDP query refused")
            handler.removeCallbacksAndMessages(null)
            finish()
        }
    }

    /**
     * Ignores repeat links from the same phone within [DEBOUNCE_MILLIS]
     * during the same boot.
     */
    private fun debounce(context: Context, address: String): Boolean {
        val prefs = context.getSharedPreferences("carlink_bluetooth_wake", Context.MODE_PRIVATE)
        val key = KnownPhones.normalize(address)
        val now = SystemClock.elapsedRealtime()
        // BOOT_COUNT falls back to -1 and the stored boot to -2, so an address with no stored boot
        // never matches.
        val boot = runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
        }.getOrDefault(-1)
        val last = prefs.getLong(key, -1)
        val sameBoot = prefs.getInt("$key.boot", -2) == boot
        // Example: last accepted at 100000 ms in the same boot. A link at 110000 gives a gap of
        // 10000 < 15000, so it is rejected and the time is not refreshed. A link at 120000 passes
        // and is stored. `last in 0..now` also rejects stored times later than now.
        if (sameBoot && last in 0..now && now - last < DEBOUNCE_MILLIS) return false
        // commit writes synchronously, so a second broadcast right after already sees the new
        // time.
        prefs.edit().putLong(key, now).putInt("$key.boot", boot).commit()
        return true
    }

    private fun hasBluetoothPermission(context: Context): Boolean {
        // Below API 31, Bluetooth access needs no runtime grant.
        if (Build.VERSION.SDK_INT < 31) return true
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val TAG = "CarLink-BT"

        private const val DEBOUNCE_MILLIS = 15_000L

        private const val SDP_TIMEOUT_MILLIS = 12_000L

        /** Boot and power-on broadcasts that mean the car has started. */
        internal val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "com.mediatek.intent.action.QUICKBOOT_POWERON",
            "com.mediatek.intent.action.BOOT_IPO",
            "com.fyt.boot.ACCON",
            "com.glsx.boot.ACCON",
            "android.intent.action.ACTION_MT_COMMAND_SLEEP_OUT",
            "com.cayboy.action.ACC_ON",
            "com.carboy.action.ACC_ON",
            "autochips.intent.action.QB_POWERON",
        )

        /**
         * API 33 adds the typed overload; older versions use the untyped call.
         */
        fun Intent.bluetoothDevice(): BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33) {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

        /**
         * A missing extra yields an empty set; before API 33, entries that are not ParcelUuid are
         * dropped.
         */
        fun Intent.parcelUuids(): Set<UUID> {
            val list = if (Build.VERSION.SDK_INT >= 33) {
                getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID, ParcelUuid::class.java)?.toList()
            } else {
                @Suppress("DEPRECATION")
                getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)?.filterIsInstance<ParcelUuid>()
            }
            return list.orEmpty().map { it.uuid }.toSet()
        }
    }
}
