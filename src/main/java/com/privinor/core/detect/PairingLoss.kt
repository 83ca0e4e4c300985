package com.privinor.core.detect

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.ContextCompat
import com.privinor.core.connection.Connection
import com.privinor.core.core.PhoneKind
import com.privinor.core.diagnostics.EventLog

/**
 * Android 16 (SDK 36) Bluetooth pairing-loss detector.
 *
 * Reacts to the OS reporting a discarded link key (`ACTION_KEY_MISSING`) and clears the
 * remembered loss when the bond state settles (`ACTION_BOND_STATE_CHANGED` → none / bonded).
 *
 *  - We only act on a KNOWN car-relevant phone (iPhone / Android), never a random headphone.
 *  - We record the loss and notify the session manager; we do NOT try to repair the bond
 *    ourselves.
 *  - No-op below Android 16.
 */
object PairingLoss {

    /**
     * One boolean per normalized device address; a key is present only while a loss is remembered.
     */
    private const val PREFS = "carlink_pairing_lost"

    // A loss we act on must be: Android 16+, and the peer must be a phone we already know
    // car-wise.
    fun applies(sdk: Int, kind: PhoneKind?): Boolean =
        sdk >= 36 && kind != null && kind != PhoneKind.UNKNOWN

    /**
     * Reads the same normalized key the receiver writes, so both address forms agree; an address
     * never flagged reads false.
     */
    fun has(context: Context, address: String): Boolean =
        prefs(context).getBoolean(KnownPhones.normalize(address), false)

    fun clear(context: Context, address: String) {
        val key = KnownPhones.normalize(address)
        // Removing only when present avoids a preference write on every bond change of unrelated
        // devices.
        if (prefs(context).contains(key)) prefs(context).edit().remove(key).apply()
    }

    /** Register the receiver once at startup. No-op below API 36. */
    fun watch(context: Context) {
        if (Build.VERSION.SDK_INT < 36) return
        // The application context keeps the registration tied to the process rather than to a
        // short-lived component.
        val app = context.applicationContext
        val filter = IntentFilter(BluetoothDevice.ACTION_KEY_MISSING).apply {
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        // Other apps cannot send these actions to the receiver; system broadcasts are still
        // delivered.
        ContextCompat.registerReceiver(app, Receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Single receiver instance for the process-level registration. */
    private object Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The class-typed getParcelableExtra needs API 33; it is safe here because
            // registration happens only on 36+.
            val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
            val address = device.address
            when (intent.action) {
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    // ERROR as the default means a missing extra matches neither branch, so
                    // nothing is cleared.
                    val state = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR,
                    )
                    // BOND_BONDING is ignored, so a remembered loss survives an in-progress
                    // bonding attempt.
                    when (state) {
                        // The bond settled either way: forget any remembered loss.
                        BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED -> clear(context, address)
                    }
                }
                BluetoothDevice.ACTION_KEY_MISSING -> {
                    val phones = KnownPhones(context)
                    val kind = phones.kindOf(address) ?: return
                    // Rejects a remembered UNKNOWN kind as well.
                    if (!applies(Build.VERSION.SDK_INT, kind)) return
                    EventLog.add("CarLink", "Bluetooth pairing lost for a known $kind phone (key missing)")
                    // apply() updates the in-memory preferences at once, so has() is already true
                    // when onPairingLost runs.
                    prefs(context).edit().putBoolean(KnownPhones.normalize(address), true).apply()
                    // Reading the name can throw without Bluetooth connect permission; runCatching
                    // passes null instead.
                    Connection.get(context).onPairingLost(address, kind, runCatching { device.name }.getOrNull())
                }
            }
        }
    }
}
