/*
 * Keeps a phone's A2DP media link in line with the address last passed to update, on one device
 * model only. Each update or profile change queues one conflated event. A background IO loop
 * drains the events, binds to a remote Bluetooth service through AndLinker and hands
 * J8BluetoothMediaSession a Profile adapter together with a preferences-backed journal of the
 * address to restore. The binding lasts for one pass only.
 */
package com.evtavan.openheadunit.aap

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import com.evtavan.openheadunit.utils.AppLog
import com.codezjx.andlinker.AndLinker
import com.desaysv.sdk.bluetooth.interfaces.manager.IA2DPManager
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

class J8BluetoothMedia private constructor(context: Context) {
    private val app = context.applicationContext
    /**
     * A conflated channel keeps at most one pending event, so a burst of updates during a running
     * pass causes just one more pass.
     */
    private val events = Channel<Unit>(Channel.CONFLATED)
    private val prefs = app.getSharedPreferences("j8_bluetooth_media", Context.MODE_PRIVATE)
    private val journal = object : J8BluetoothMediaSession.Journal {
        override fun read() = prefs.getString("restore_address", null)
        // commit writes synchronously and returns whether the write succeeded.
        override fun write(address: String?) = prefs.edit().putString("restore_address", address).commit()
    }
    @Volatile private var phone: String? = null

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            for (ignored in events) {
                // Snapshot the volatile field so the predicate below can detect a later update
                // that replaces it.
                val address = phone
                // Skip the bind when there is no phone and no stored address to restore.
                if (address == null && journal.read() == null) continue
                try {
                    withProfile { profile ->
                        // Reconcile only while the tracked phone is still the one this pass started with.
                        J8BluetoothMediaSession(profile, journal).reconcile(address) { phone == address }
                    }
                } catch (error: Exception) {
                    // Only the exception class is logged, and the loop goes on to the next event.
                    AppLog.w("J8 Bluetooth media: ${error.javaClass.simpleName}")
                }
            }
        }
    }

    fun update(address: String?) {
        // checkBluetoothAddress accepts only upper-case hex, so "aa:bb:cc:dd:ee:ff" passes once
        // upper-cased; invalid input or null leaves phone null.
        phone = address?.uppercase(Locale.ROOT)?.takeIf(BluetoothAdapter::checkBluetoothAddress)
        profileChanged()
    }

    fun profileChanged() {
        events.trySend(Unit)
    }

    private suspend fun withProfile(use: suspend (J8BluetoothMediaSession.Profile) -> Unit) {
        val ready = CompletableDeferred<Boolean>()
        val linker = AndLinker.Builder(app)
            .packageName("com.desaysv.ivi.vds.bt")
            .action("com.desaysv.service.bluetooth.REMOTE_SERVICE_ACTION")
            .build()
        linker.setBindCallback(object : AndLinker.BindCallback {
            override fun onBind() { ready.complete(true) }
            override fun onUnBind() { ready.complete(false) }
        })
        try {
            linker.bind()
            // A timeout returns null and onUnBind gives false; either way this returns early, and
            // finally still unbinds.
            if (withTimeoutOrNull(4_000) { ready.await() } != true) {
                AppLog.w("J8 Bluetooth media: Desay SDK unavailable")
                return
            }
            val media = linker.create(IA2DPManager::class.java)
            use(object : J8BluetoothMediaSession.Profile {
                override fun state(address: String) = media.getConnectionState(address)
                override fun connect(address: String) = media.connect(address).also {
                    AppLog.i("J8 Bluetooth media: restore accepted=$it")
                }
                override fun disconnect(address: String) = media.disconnect(address).also {
                    AppLog.i("J8 Bluetooth media: suspend accepted=$it")
                }
            })
        } finally {
            linker.unbind()
        }
    }

    companion object {
        const val ACTION_MEDIA_CHANGED = "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED"
        @Volatile private var instance: J8BluetoothMedia? = null

        @Synchronized
        fun forDevice(context: Context): J8BluetoothMedia? =
            if (Build.PRODUCT == "g7ph_t22_int") instance ?: J8BluetoothMedia(context).also { instance = it } else null
    }
}
