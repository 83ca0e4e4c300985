package com.privinor.core.connection.aa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Tries a new projection size in the live AA session via the set_size command and reports whether
 * it was applied live.
 *
 * The answer comes from a CARLINK_SIZE event sent by the engine. Live ⇔ "live=true". [done] fires
 * on the main thread.
 */
object AaLiveSize {
    /**
     * 1.5 s for the engine to answer with a CARLINK_SIZE event.
     */
    private const val TIMEOUT_MILLIS = 1500L

    fun request(context: Context, percent: Int, done: (Boolean) -> Unit) {
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        // The event and the timeout both run on the main thread, so this flag needs no lock.
        // Whichever comes second sees it set and does nothing.
        var answered = false
        // finish refers to the receiver before the receiver object is built.
        lateinit var receiver: BroadcastReceiver
        fun finish(live: Boolean) {
            if (answered) return
            answered = true
            // Unregister failures are ignored so that done is still called.
            runCatching { app.unregisterReceiver(receiver) }
            done(live)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.getStringExtra(AaProtocol.EXTRA_KIND) != AaProtocol.KIND_SIZE) return
                // Any detail other than exactly "live=true" counts as not live.
                finish(intent.getStringExtra(AaProtocol.EXTRA_DETAIL) == "live=true")
            }
        }
        // Registered before the command is sent, so a fast answer is not missed.
        ContextCompat.registerReceiver(
            app,
            receiver,
            IntentFilter(AaProtocol.ACTION_EVENT),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // No CARLINK_SIZE answer in time means "not live".
        main.postDelayed({ finish(false) }, TIMEOUT_MILLIS)
        // Explicit class target, so only AaCommandReceiver gets the command.
        app.sendBroadcast(
            Intent(AaProtocol.ACTION_COMMAND).setClass(app, AaCommandReceiver::class.java)
                .putExtra(AaProtocol.EXTRA_COMMAND, AaProtocol.COMMAND_SET_SIZE)
                .putExtra(AaProtocol.EXTRA_SIZE_PERCENT, percent),
        )
    }
}
