package com.privinor.core.connection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.util.Log

import com.evtavan.openheadunit.connection.carkey.fyt.ModuleCallback
import com.evtavan.openheadunit.connection.carkey.fyt.RemoteModule
import com.evtavan.openheadunit.connection.carkey.fyt.RemoteToolkit
import com.privinor.core.core.Engine
import com.privinor.core.detect.HeadUnitDetector
import com.privinor.core.diagnostics.EventLog

/**
 * Integration with FYT-platform head units.
 *
 * While an engine is engaged, the stock carplay app (com.syu.carlink) is asked to disconnect, the
 * floating button (com.fyt.screenbutton) is hidden and this app is set as the audio source
 * (APPID 10) through the toolkit service of com.syu.ms. On disengage the button is shown again and
 * the toolkit binding is released.
 */
class FytHeadUnit(context: Context) {

    private val app = context.applicationContext
    private var toolkit: ServiceConnection? = null

    fun engaged(engine: Engine?) {
        if (engine != null) start(engine) else stop()
    }

    private fun start(engine: Engine) {
        // Ask the stock carplay service to drop its session; failures are ignored.
        runCatching {
            app.startService(Intent(STOCK_DISCONNECT).setPackage(STOCK_APP))
        }

        floatingButton(show = false)
        // Hiding the button and asking the stock app to disconnect repeat on every engage, but the
        // toolkit is bound only once until stop() clears it.
        if (toolkit != null) return

        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // onServiceConnected runs on the main thread, so the two synchronous binder calls
                // in mainCmd block it. A failure is logged, and EventLog records whether the call
                // succeeded.
                runCatching { mainCmd(binder, CMD_APP_ID, APP_ID_THIRD_PARTY_PLAYER) }
                    .onFailure { Log.w(TAG, "toolkit cmd failed", it) }.isSuccess
                    .let { done -> EventLog.add("CarLink", "FYT: ${engine.name} set as the audio source (APPID 10): $done") }
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
        // bindService returns false when the toolkit service is absent; the connection is then released.
        if (runCatching { app.bindService(Intent().setClassName(MS_PACKAGE, MS_TOOLKIT), conn, Context.BIND_AUTO_CREATE) }
                .getOrElse { false }
        ) {
            toolkit = conn
        } else runCatching { app.unbindService(conn) }
    }

    private fun stop() {
        floatingButton(show = true)
        // If start never bound, toolkit is null and no unbind is attempted. Clearing it lets the
        // next engage bind again.
        toolkit?.let { runCatching { app.unbindService(it) } }
        toolkit = null
    }

    /**
     * Reads the driver position once via the canbus module — the key UPDATE_DRIVER_ON_RIGHT (1003).
     * If no callback arrives within the read window, nothing is reported.
     */
    fun readDriverSide(onResult: (rhd: Boolean) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        var module: RemoteModule? = null
        var done = false
        val callback = object : ModuleCallback.Stub() {
            override fun update(updateCode: Int, ints: IntArray?, floats: FloatArray?, strings: Array<out String>?) {
                // A callback with null or empty ints is dropped before its update code is checked.
                val v = ints?.firstOrNull() ?: return
                if (updateCode != UPDATE_DRIVER_ON_RIGHT) return
                // The callback arrives on a binder thread. Posting to the main thread puts the
                // check of done in order with the deadline runnable, so onResult runs at most once
                // and never after the deadline.
                main.post {
                    if (!done) { done = true; onResult(v != 0) }
                }
            }
        }
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                runCatching {
                    // Assigned on the main thread, where the deadline runnable later reads it to
                    // unregister.
                    module = RemoteToolkit.Stub.asInterface(binder).getRemoteModule(MODULE_CANBUS)
                    module?.register(callback, UPDATE_DRIVER_ON_RIGHT, 1)
                }.onFailure { Log.w(TAG, "canbus register failed", it) }
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
        val bound = runCatching {
            app.bindService(Intent().setClassName(MS_PACKAGE, MS_TOOLKIT), conn, Context.BIND_AUTO_CREATE)
        }.getOrElse { false }
        // Fixed deadline so the binding is always released.
        main.postDelayed({
            done = true
            runCatching { module?.unregister(callback, UPDATE_DRIVER_ON_RIGHT) }
            runCatching { app.unbindService(conn) }
        }, if (bound) READ_WINDOW_MILLIS else 0)
    }

    /** SHOW/HIDE the FYT floating button. */
    private fun floatingButton(show: Boolean) {
        runCatching {
            app.startService(
                Intent(if (show) BUTTON_SHOW else BUTTON_HIDE).setPackage(BUTTON_APP)
            )
        }
    }

    /** getRemoteModule(MODULE_MAIN) on the toolkit, then mainCmd(code, [value], null, null) on that module. */
    private fun mainCmd(toolkitBinder: IBinder, code: Int, value: Int) {
        val reply = transact(toolkitBinder, TOOLKIT_DESCRIPTOR, 1) {
            writeInt(MODULE_MAIN)
        }
        // The reply is recycled even when readException rethrows a remote exception.
        val module: IBinder? = try {
            reply.readException()
            reply.readStrongBinder()
        } finally {
            reply.recycle()
        }
        val moduleBinder = module ?: error("no main module")
        // The argument order must match the remote method: code, int array, float array, string
        // array.
        val moduleReply = transact(moduleBinder, MODULE_DESCRIPTOR, 1) {
            writeInt(code)
            writeIntArray(intArrayOf(value))
            writeFloatArray(null)
            writeStringArray(null)
        }
        try {
            moduleReply.readException()
        } finally {
            moduleReply.recycle()
        }
    }

    /**
     * The caller owns the returned reply and must recycle it. If the call throws, the reply is
     * recycled here. data is always recycled.
     */
    private inline fun transact(
        binder: IBinder,
        descriptor: String,
        code: Int,
        write: Parcel.() -> Unit
    ): Parcel {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(descriptor)
            data.write()
            // Flags 0 make a synchronous call that waits for the reply.
            binder.transact(code, data, reply, 0)
        } catch (e: Exception) {
            reply.recycle(); throw e
        } finally {
            data.recycle()
        }
        return reply
    }

    companion object {
        private const val TAG = "CarLink-FYT"

        private const val STOCK_APP = "com.syu.carlink"
        private const val STOCK_DISCONNECT = "com.syu.carlink.disconnect"

        private const val MS_PACKAGE = "com.syu.ms"
        private const val MS_TOOLKIT = "app.ToolkitService"
        private const val TOOLKIT_DESCRIPTOR = "com.syu.ipc.IRemoteToolkit"
        private const val MODULE_DESCRIPTOR = "com.syu.ipc.IRemoteModule"

        // RemoteToolkit.getRemoteModule(MODULE_*), IRemoteModule.mainCmd(cmdCode, ...)
        private const val MODULE_MAIN = 0
        private const val CMD_APP_ID = 0
        private const val APP_ID_THIRD_PARTY_PLAYER = 10
        private const val MODULE_CANBUS = 7
        private const val UPDATE_DRIVER_ON_RIGHT = 1003

        private const val BUTTON_APP = "com.fyt.screenbutton"
        private const val BUTTON_SHOW = "android.fyt.action.SHOW"
        private const val BUTTON_HIDE = "android.fyt.action.HIDE"

        /** How long to wait for a callback. */
        private const val READ_WINDOW_MILLIS = 5000L

        /** Factory: an instance exists only on an FYT platform, otherwise null. */
        fun createIfFyt(context: Context): FytHeadUnit? =
            if (HeadUnitDetector.isFyt) FytHeadUnit(context) else null
    }
}
