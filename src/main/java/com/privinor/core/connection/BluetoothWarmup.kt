package com.privinor.core.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Warms up the Bluetooth link to a bonded car with an SDP query before dialing, and lets a
 * dial wait for that warm-up page to end.
 */
object BluetoothWarmup {
    private const val TAG = "CarLink-BT"

    /** The longest a dial waits for a warm-up page. */
    const val DIAL_WAIT_MAX_MILLIS = 6_000L

    /** The longest a warm-up is left running before it is given up. */
    private const val GIVE_UP_MILLIS = 10_000L

    /** The warm-up pages in progress. See [PageGate]. */
    private val pages = PageGate(DIAL_WAIT_MAX_MILLIS)

    /** Waits for the warm-up page to [address] to end and logs how long the dial waited. */
    fun awaitPage(address: String) {
        // Logged only when the dial actually had to wait.
        val waitedMillis = pages.await(address)
        if (waitedMillis > 0L) Log.i(TAG, "dial waited $waitedMillis ms for the warm-up page")
    }

    /**
     * Starts an SDP query to the bonded, not yet connected car and calls [done] on the main
     * thread once it answers, links, or is given up after [GIVE_UP_MILLIS]. Returns whether a
     * warm-up is now running; failing to start is not an error.
     */
    @SuppressLint("MissingPermission")
    fun start(context: Context, address: String, done: () -> Unit): Boolean {
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= 31 &&
            app.checkSelfPermission(
                android.Manifest.permission.BLUETOOTH_CONNECT,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
        if (!adapter.isEnabled) return false
        // A malformed address makes getRemoteDevice throw, which means no warm-up.
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return false
        // Only a bonded car that is not connected yet is warmed up.
        if (runCatching { device.bondState }.getOrNull() !=
            BluetoothDevice.BOND_BONDED
        ) {
            return false
        }
        if (device.isConnected()) return false
        val main = Handler(Looper.getMainLooper())
        val finished = AtomicBoolean(false)
        val started = SystemClock.uptimeMillis()
        // Declared before it is built so that finish can unregister the receiver that calls it.
        lateinit var receiver: BroadcastReceiver

        fun finish(how: String, report: Boolean) {
            // The answer, the link, the give-up timer and a failed start may all call this, but
            // only the first one cleans up.
            if (!finished.compareAndSet(false, true)) return
            // Releases any waiting dial before cleaning up.
            pages.end(address)
            // unregisterReceiver throws if the receiver is not registered, and that must not stop
            // the logging or the report.
            runCatching { app.unregisterReceiver(receiver) }
            Log.i(TAG, "warm-up $how after ${SystemClock.uptimeMillis() - started} ms")
            // Posted so that done always runs on the main thread.
            if (report) main.post(done)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts for other devices are ignored, and addresses are compared without
                // regard to case.
                if (intentDevice(intent)?.address?.equals(address, ignoreCase = true) != true) return
                finish(
                    how = if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED) "linked" else "answered",
                    report = true,
                )
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_UUID).apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        }
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        // The page is opened before the query starts, so a dial arriving now waits for it.
        pages.begin(address)
        val paging = runCatching { device.fetchUuidsWithSdp() }.getOrDefault(false)
        // A query that never started closes the page at once, so no dial waits, and done is not
        // called.
        if (!paging) {
            finish("could not start", report = false)
            return false
        }
        // This timer is never cancelled; after an earlier finish it does nothing.
        main.postDelayed({ finish("got no answer", report = true) }, GIVE_UP_MILLIS)
        return true
    }

    /** Whether the device at [address] currently has a Bluetooth connection. */
    @SuppressLint("MissingPermission")
    fun linked(context: Context, address: String): Boolean {
        return runCatching {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            // This returns false from linked itself, so a missing adapter counts as not connected.
            val device = adapter?.getRemoteDevice(address) ?: return false
            device.isConnected()
        }.getOrDefault(false)
    }

    /** Whether an ACL link is up, asked through the hidden `isConnected` method by reflection. */
    @SuppressLint("MissingPermission")
    private fun BluetoothDevice.isConnected(): Boolean {
        return runCatching {
            // A missing method, a failing call or a result that is not a Boolean all read as not
            // connected.
            val connected = BluetoothDevice::class.java.getMethod("isConnected").invoke(this)
            connected as? Boolean ?: false
        }.getOrDefault(false)
    }

    private fun intentDevice(intent: Intent): BluetoothDevice? {
        // From API 33 on, the typed getter replaces the deprecated one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        }
    }
}
