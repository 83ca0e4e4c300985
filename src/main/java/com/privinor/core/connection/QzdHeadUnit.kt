package com.privinor.core.connection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.privinor.core.detect.SystemProps
import com.privinor.core.diagnostics.EventLog

/**
 * The Joying / QZD-family head-unit service (`com.car.service`, `com.car.ipc`).
 */
class QzdHeadUnit(context: Context) {
  private val app = context.applicationContext
  private var connection: ServiceConnection? = null
  private var binder: IBinder? = null
  private var engaged = false

  /**
   * Engaging binds the service and asks for source 10 (third-party player);
   * disengaging hands the source back (-1) and unbinds.
   */
  fun engaged(on: Boolean) {
    engaged = on
    // Binds only once. A failed bind leaves connection null, so the next engage tries again.
    if (on && connection == null) bind()
    // Right after bind() the binder is usually still null because binding is asynchronous. In that
    // case onServiceConnected sends source 10 instead.
    binder?.let { requestSource(it, if (on) APP_ID_THIRD_PARTY_PLAYER else APP_ID_PREVIOUS) }
    // Unbinding after the request lets the -1 hand-back go out while the binder is still held.
    if (!on) unbind()
  }

  private fun bind() {
    val c = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName, service: IBinder) {
        binder = service
        // Engagement may have been switched off before the connection arrived. Then no source is
        // requested.
        if (engaged) {
          requestSource(service, APP_ID_THIRD_PARTY_PLAYER)
        }
      }

      override fun onServiceDisconnected(name: ComponentName) {
        binder = null
      }
    }
    // bindService can throw instead of returning false. Both cases count as not bound.
    val bound = try {
      app.bindService(Intent(ACTION).setPackage(PACKAGE), c, Context.BIND_AUTO_CREATE)
    } catch (_: Throwable) {
      false
    }
    if (bound) {
      connection = c
    } else {
      // A bindService that returned false still has to be balanced with unbindService.
      try { app.unbindService(c) } catch (_: Throwable) {}
    }
  }

  private fun unbind() {
    connection?.let {
      try { app.unbindService(it) } catch (_: Throwable) {}
    }
    connection = null
    binder = null
  }

  /**
   * One-shot subscription to the `canbus.driverOnRight` signal of `com.car.service`;
   * fires [onResult] on the first value. Best-effort — nothing fires on units
   * without this signal.
   */
  fun readDriverSide(onResult: (Boolean) -> Unit) {
    val main = android.os.Handler(android.os.Looper.getMainLooper())
    // Only read and written on the main thread through posted runnables. So only the first value
    // reaches onResult, and none arrive after the window closes.
    var done = false
    val callback = object : android.os.Binder() {
      override fun onTransact(code: Int, data: android.os.Parcel, reply: android.os.Parcel?, flags: Int): Boolean {
        // Any other transaction code goes to the default Binder handling.
        if (code != IBinder.FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(CALLBACK_DESCRIPTOR)
        // A non-zero int means a Bundle follows. Without one, driverOnRight gets nulls and nothing
        // is posted.
        val hasBundle = data.readInt() != 0
        val b = if (hasBundle) android.os.Bundle.CREATOR.createFromParcel(data) else null
        val v = driverOnRight(b?.getString("id"), if (b?.containsKey("value") == true) b.getInt("value") else null)
        // onTransact runs on a binder thread, so the result is handed to the main thread.
        if (v != null) main.post {
          if (!done) { done = true; onResult(v) }
        }
        return true
      }
    }
    var target: IBinder? = null
    val c = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName, b: IBinder) {
        target = b
        remoteCall(b, TXN_REGISTER) { p ->
          p.writeStringArray(arrayOf(ID_DRIVER_ON_RIGHT))
          p.writeStrongBinder(callback)
          p.writeInt(1)
        }
      }

      override fun onServiceDisconnected(name: ComponentName) { target = null }
    }
    val boundOk = try {
      app.bindService(Intent(ACTION).setPackage(PACKAGE), c, Context.BIND_AUTO_CREATE)
    } catch (_: Throwable) { false }
    // After the read window (at once if the bind failed), stop listening and release the service.
    main.postDelayed({
      // Set before unregistering, so values that are still in flight are dropped even if the
      // unregister call fails.
      done = true
      target?.let {
        remoteCall(it, TXN_UNREGISTER) { p ->
          p.writeStringArray(arrayOf(ID_DRIVER_ON_RIGHT))
          p.writeStrongBinder(callback)
        }
      }
      // Runs even when the bind failed, matching the rule in bind() that every bindService is
      // balanced.
      try { app.unbindService(c) } catch (_: Throwable) {}
    }, if (boundOk) READ_WINDOW_MILLIS else 0L)
  }

  /** Best-effort IRemote call (fire&forget, no reply wait). */
  private fun remoteCall(service: IBinder, txn: Int, write: (android.os.Parcel) -> Unit) {
    val p = android.os.Parcel.obtain()
    try {
      p.writeInterfaceToken(DESCRIPTOR)
      write(p)
      // With FLAG_ONEWAY and a null reply, transact returns without waiting for the service.
      service.transact(txn, p, null, IBinder.FLAG_ONEWAY)
    } catch (e: Exception) {
      Log.w(TAG, "IRemote call $txn failed", e)
    } finally {
      p.recycle()
    }
  }

  /** `main.appId`: 3rd party player = 10, previous app = -1. */
  private fun requestSource(service: IBinder, appId: Int) {
    val p = android.os.Parcel.obtain()
    var result = false
    try {
      p.writeInterfaceToken(DESCRIPTOR)
      p.writeString(CMD_APP_ID)
      // The 1 marks a non-null Bundle after it, the same layout the callback reads.
      p.writeInt(1)
      val b = android.os.Bundle()
      b.putInt("requestAppId", appId)
      b.writeToParcel(p, 0)
      // This only reports whether the one-way transaction was dispatched. It stays false if
      // anything threw, and it is logged either way.
      result = service.transact(IBinder.FIRST_CALL_TRANSACTION, p, null, IBinder.FLAG_ONEWAY)
    } catch (e: Exception) {
      Log.w(TAG, "main.appId failed", e)
    } finally {
      p.recycle()
    }
    EventLog.add("CarLink", "Joying: audio source request $appId sent: $result")
  }

  companion object {
    private const val DESCRIPTOR = "com.car.ipc.IRemote"
    private const val CALLBACK_DESCRIPTOR = "com.car.ipc.ICallback"
    private const val PACKAGE = "com.car.service"
    private const val ACTION = "com.car.service"
    private const val TAG = "CarLink-QZD"
    private const val TXN_REGISTER = IBinder.FIRST_CALL_TRANSACTION + 2
    private const val TXN_UNREGISTER = IBinder.FIRST_CALL_TRANSACTION + 3
    private const val ID_DRIVER_ON_RIGHT = "canbus.driverOnRight"
    private const val CMD_APP_ID = "main.appId"
    private const val APP_ID_THIRD_PARTY_PLAYER = 10
    private const val APP_ID_PREVIOUS = -1
    private const val READ_WINDOW_MILLIS = 5000L
    private const val STREAM_NAVIGATION = 4
    private const val STREAM_ASSISTANT = 7

    /** Car-specific audio streams from the `rw.zlink.audiostream.*` properties; empty without the service. */
    fun audioStreams(context: Context): Map<String, Int> {
      // Only read the properties on units that have the service.
      createIfPresent(context) ?: return emptyMap()
      return audioStreams(SystemProps::get)
    }

    /**
     * Pure: parse the car-specific Android audio streams out of the
     * `rw.zlink.audiostream.*` properties, keyed by stream role name.
     */
    internal fun audioStreams(read: (String) -> String?): Map<String, Int> {
      // Missing, non-numeric or out-of-range values count as absent. For example " 3 " gives 3,
      // while "0" or "12" give null. NAVIGATION then falls back to 4, ASSISTANT to 7, and PHONE is
      // left out.
      fun prop(name: String) = read("rw.zlink.audiostream.$name")?.trim()?.toIntOrNull()
        ?.takeIf { it in 1..10 }
      return buildMap {
        put("NAVIGATION", prop("tts") ?: STREAM_NAVIGATION)
        put("ASSISTANT", prop("speech") ?: STREAM_ASSISTANT)
        prop("phonecall")?.let { put("PHONE", it) }
      }
    }

    /** Create the head-unit watcher iff `com.car.service` is installed. */
    fun createIfPresent(context: Context): QzdHeadUnit? =
      if (present(context)) QzdHeadUnit(context) else null

    fun present(context: Context): Boolean =
      try {
        // Throws NameNotFoundException when the package is not installed.
        context.packageManager.getPackageInfo(PACKAGE, 0)
        true
      } catch (_: Throwable) {
        false
      }

    /**
     * Pure: specifically `canbus.driverOnRight` from an IRemote callback, and
     * whether it says "driver's side on the right". null when the event is a
     * different id or the value is missing.
     */
    fun driverOnRight(id: String?, value: Int?): Boolean? =
      if (id == ID_DRIVER_ON_RIGHT && value != null) value != 0 else null
  }
}
