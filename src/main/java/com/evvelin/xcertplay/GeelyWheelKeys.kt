/*
 * Binding is attempted by start() only on a detected Geely head unit. Once the input service
 * connects, the callback builds the listener, stores the manager and listener, and registers the
 * key codes chosen by the car Bluetooth audio setting. If the service disconnects while a context
 * is still held, it is bound again after a delay. stop() unregisters, cancels pending rebinds and
 * unbinds. All mutable state is guarded by this object's monitor, which the @Synchronized methods
 * and the synchronized blocks share.
 */
package com.evvelin.xcertplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.geely.lib.oneosapi.input.IInputListener
import com.geely.lib.oneosapi.input.IInputManager
import com.evvelin.xcertplay.network.GeelyHeadUnit

// Registers a key listener with the Geely input service and forwards steering-wheel
// media keys and the voice key's long press to the CarPlay core.
object GeelyWheelKeys {
    private const val TAG = "DiPlay-GeelyWheel"
    private const val INPUT_PACKAGE = "com.geely.inputservice"
    private const val INPUT_CLASS = "com.geely.inputservice.InputService"
    /**
     * Delay before rebinding after the input service disconnects.
     */
    private const val RETRY_MILLIS = 3_000L

    /**
     * Used only for the delayed rebind, so stop() can clear every callback it holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by start(). A non-null value also tells the disconnect handler that the keys are still
     * wanted.
     */
    private var appContext: Context? = null
    private var manager: IInputManager? = null
    private var listener: IInputListener? = null
    /**
     * True only when bindService returned true, which stops start() from binding twice.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A connection that arrives before start() has stored a context is ignored.
            val context = appContext ?: return
            val inputManager = IInputManager.Stub.asInterface(service)
            val inputListener = object : IInputListener.Stub() {
                // Every short click goes to forward(), which drops any code other than the three
                // media keys.
                override fun onShortClick(keyCode: Int, softKeyFunction: Int) =
                    forward(keyCode)

                override fun onDoubleClick(keyCode: Int, softKeyFunction: Int) {}
                override fun onHoldingPressStarted(keyCode: Int, softKeyFunction: Int) {}
                override fun onHoldingPressStopped(keyCode: Int, softKeyFunction: Int) {}
                override fun onKeyCodeEvent(keyCode: Int, event: Int, softKeyFunction: Int) {}

                override fun onLongPressTriggered(keyCode: Int, softKeyFunction: Int) {
                    Log.i(TAG, "long press key=$keyCode func=$softKeyFunction")
                    // A long press on the voice key is handed to CarPlay as a Siri request.
                    if (keyCode == GeelyWheelKeyCodes.KEY_VOICE_ASSIST) Log.i(
                        TAG,
                        "Siri requested=${CarPlayMediaKeys.onExternalSiriKey()}",
                    )
                }
            }
            // Stored under the same lock as stop(), so stop() sees the listener it must
            // unregister.
            synchronized(GeelyWheelKeys) {
                manager = inputManager
                listener = inputListener
            }
            // A failing settings load or remote call is logged instead of thrown out of the binder
            // callback. The manager and listener stay stored either way.
            runCatching {
                val carBluetoothAudio =
                    AirPlayPersistence.loadCarBluetoothAudio(context)
                val codes = GeelyWheelKeyCodes.registeredCodes(carBluetoothAudio)
                if (carBluetoothAudio) {
                    Log.i(
                        TAG,
                        "car Bluetooth audio on: media keys pass to the head unit, " +
                            "only the Siri key is wired",
                    )
                }
                // Registers under this package name, the same name stop() passes when
                // unregistering.
                inputManager.registerListener(inputListener, context.packageName, codes)
                codes
            }.onSuccess { codes ->
                Log.i(TAG, "registered for wheel key codes=${codes.joinToString()}")
            }.onFailure { error ->
                Log.w(TAG, "registerListener failed", error)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the manager while appContext is set marks that a rebind is needed.
            val stillWanted = synchronized(GeelyWheelKeys) {
                manager = null
                listener = null
                appContext != null
            }
            if (stillWanted) {
                handler.postDelayed({
                    synchronized(GeelyWheelKeys) {
                        // Checked again after the delay: if a reconnect has already set the
                        // manager, no rebind happens. bound is reset so that bindLocked() records
                        // a fresh result.
                        if (appContext != null && manager == null) {
                            bound = false
                            bindLocked()
                        }
                    }
                }, RETRY_MILLIS)
            }
        }
    }

    @Synchronized
    fun start(context: Context) {
        // Off Geely head units nothing is stored or bound.
        if (!GeelyHeadUnit.detected) return
        appContext = context.applicationContext
        // A repeated start() only refreshes the stored context.
        if (bound) return
        bindLocked()
    }

    @Synchronized
    fun stop() {
        // Unregisters before the references are dropped. A remote failure is swallowed so that the
        // cleanup continues.
        val currentListener = listener
        val packageName = appContext?.packageName
        if (currentListener != null && packageName != null) {
            runCatching { manager?.unregisterListener(currentListener, packageName) }
        }
        listener = null
        manager = null
        // Cancels any pending rebind posted by the disconnect handler.
        handler.removeCallbacksAndMessages(null)
        val context = appContext
        if (bound && context != null) {
            runCatching { context.unbindService(connection) }
        }
        bound = false
    }

    /**
     * Both callers hold this object's lock.
     */
    private fun bindLocked() {
        val context = appContext ?: return
        val intent = Intent().setComponent(ComponentName(INPUT_PACKAGE, INPUT_CLASS))
        // An exception or a false result leaves bound false, so a later start() tries to bind
        // again.
        bound = runCatching { context.bindService(intent, connection, Context.BIND_AUTO_CREATE) }
            .getOrDefault(false)
        Log.i(TAG, "bind geely input service requested=$bound")
    }

    private fun forward(keyCode: Int) {
        // For example, KEY_NEXT becomes command 4. Unlisted codes return without sending anything.
        val command = when (keyCode) {
            GeelyWheelKeyCodes.KEY_PLAY_PAUSE -> 3
            GeelyWheelKeyCodes.KEY_NEXT -> 4
            GeelyWheelKeyCodes.KEY_PREVIOUS -> 5
            else -> return
        }
        CarPlayMediaKeys.onExternalMediaKey(command)
    }
}
