/*
 * Relays turn-by-turn guidance to an IVDBus service in a system package and mirrors it as an
 * AutoNavi-style broadcast. Public calls queue work on one worker thread, and the service
 * callbacks run on that same thread, so the shared fields need no locking. send records the newest
 * guidance and either binds or calls flush. flush publishes reflectively built events through the
 * bus and remembers what it delivered. After an inactive guide has been delivered, release
 * unbinds, and the next active guide binds again.
 */
package com.evtavan.openheadunit.aap

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import dalvik.system.PathClassLoader

import java.util.ArrayList
import java.util.concurrent.Executors

/** Forwards navigation guidance to Jaecoo's CarLan VDB bus and the AutoNavi broadcast. */
object JaecooCarLan {
    private const val TAG = "J8-Navigation"
    private const val PACKAGE = "com.desaysv.ivi.vds.carlan"
    private const val VDB = "com.desaysv.ivi.vdb"
    private const val ACTION = "action.desaysv.ivi.vds.carlan.SERVICE"
    private const val BEANS = "$VDB.event.id.carlan.bean"

    /**
     * Both the public calls and the binding callbacks run here, so latest, sent, bus and binding
     * are only touched from this thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var bus: Any? = null
    private var binding: ServiceConnection? = null
    /**
     * Loads classes from the CarLan APK. It stays cached after release, so rebinding reuses it.
     */
    private var sdk: ClassLoader? = null
    private var latest: Guidance? = null
    /**
     * Last guidance fully flushed to the bus, compared by data-class equality. Null forces the
     * next flush to resend everything.
     */
    private var sent: Guidance? = null
    /**
     * Last broadcast with a non-zero icon, or null once a zero-icon broadcast has gone out.
     */
    private var broadcast: Guidance? = null

    data class Guidance(
        val icon: Int,
        val meters: Int,
        val currentRoad: String,
        val nextRoad: String,
        val lanes: List<Int?> = emptyList()
    ) {
        /**
         * Guidance(0, 0, "", "") is inactive, which is what clear and endPreview send.
         */
        val active: Boolean get() = icon != 0 || lanes.isNotEmpty()
    }

    fun clear(context: Context) = update(context, Guidance(0, 0, "", ""))

    fun update(context: Context, guide: Guidance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        worker.execute { send(context, guide) }
    }

    fun preview(context: Context, guide: Guidance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        worker.execute {
            // Drops the preview while J8Live reports a connection.
            if (!J8Live.connected) send(context, guide)
        }
    }

    fun endPreview(context: Context, guide: Guidance) {
        worker.execute {
            // Uses identity, so a newer update that arrived since the preview is not wiped.
            if (latest === guide) send(context, Guidance(0, 0, "", ""))
        }
    }

    private fun send(context: Context, guide: Guidance) {
        latest = guide
        try {
            // An inactive guide never starts a binding. While a bind is pending, latest is kept
            // and flushed on connect.
            if (bus != null) flush(context) else if (binding == null && guide.active) bind(context)
        } catch (e: Exception) {
            Log.w(TAG, "CarLan navigation update failed", e)
            // Also catches a missing CarLan package, which makes getApplicationInfo throw.
            release(context)
        }

        // The broadcast waits for the APK check in bind to pass. Example: icon 5 is broadcast and
        // stored. The following icon 0 is broadcast once because broadcast is non-null. A further
        // icon 0 is skipped.
        if (sdk != null && guide != broadcast && (guide.icon != 0 || broadcast != null)) {
            val intent = Intent("AUTONAVI_STANDARD_BROADCAST_SEND")
                .putExtra("KEY_TYPE", 10001)
                .putExtra("ICON", guide.icon)
                .putExtra("SEG_REMAIN_DIS", guide.meters)
                .putExtra("NEXT_ROAD_NAME", guide.nextRoad)
                .putExtra("CUR_ROAD_NAME", guide.currentRoad)
            try {
                context.sendBroadcast(intent)
                Log.i(TAG, "AutoNavi sent: icon=${guide.icon}, meters=${guide.meters}")
                broadcast = guide.takeIf { it.icon != 0 }
            } catch (e: SecurityException) {
                Log.w(TAG, "AutoNavi broadcast denied", e)
            }
        }
    }

    private fun bind(context: Context) {
        val app = context.packageManager.getApplicationInfo(PACKAGE, 0)
        // Only a system-flagged package is loaded and bound. Otherwise nothing is bound and no
        // broadcasts are sent.
        if (app.flags and ApplicationInfo.FLAG_SYSTEM == 0) return
        val loader = sdk ?: PathClassLoader(app.sourceDir, context.classLoader).also { sdk = it }
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // Ignores callbacks from a connection that release has already replaced or
                // dropped.
                if (binding !== this) return
                try {
                    bus = loader.loadClass("$VDB.IVDBus\$Stub")
                        .getMethod("asInterface", IBinder::class.java)
                        .invoke(null, service)
                    flush(context)
                } catch (e: Exception) {
                    Log.w(TAG, "CarLan navigation interface unavailable", e)
                    release(context)
                }
            }

            // Keeps the binding so the system can reconnect. Clearing sent makes the reconnect
            // flush resend the full state.
            override fun onServiceDisconnected(name: ComponentName) {
                if (binding === this) {
                    bus = null
                    sent = null
                }
            }

            override fun onBindingDied(name: ComponentName) {
                if (binding === this) release(context)
            }

            override fun onNullBinding(name: ComponentName) {
                if (binding === this) release(context)
            }
        }
        val intent = Intent(ACTION).setPackage(PACKAGE)
        // This executor overload delivers callbacks on worker and needs API 29, which is why
        // update and preview return early below Q.
        if (context.bindService(intent, Context.BIND_AUTO_CREATE, worker, connection)) {
            binding = connection
        } else {
            Log.w(TAG, "CarLan refused the navigation service binding")
        }
    }

    private fun release(context: Context) {
        binding?.let(context::unbindService)
        binding = null
        bus = null
        sent = null
    }

    private fun flush(context: Context) {
        // Returns silently when the guidance equals what was already delivered.
        val guide = latest ?: return
        if (guide == sent) return
        val loader = checkNotNull(sdk)
        val vdEvent = loader.loadClass("$VDB.event.VDEvent")
        val set = loader.loadClass("$VDB.IVDBus").getMethod("set", vdEvent)
        fun publish(name: String, id: Int, fill: (Class<*>, Any) -> Unit) {
            val bean = loader.loadClass("$BEANS.$name")
            val value = bean.getConstructor().newInstance()
            fill(bean, value)
            // createEvent is invoked as a static method taking the event id and the filled bean,
            // and the result is stamped with a time before set.
            val event = bean.getMethod("createEvent", Int::class.java, bean).invoke(null, id, value)
            vdEvent.getMethod("createTimeMillis").invoke(event)
            set.invoke(bus, event)
        }

        publish("VDNaviDigitalInfo", 721701) { bean, value ->
            bean.getMethod("setNaviStatus", Int::class.java).invoke(value, if (guide.active) 3 else 0)
        }
        publish("VDDistNaviContent", 721708) { bean, value ->
            bean.getMethod("setDistNaviContent", Int::class.java).invoke(value, guide.meters)
        }
        publish("VDNaviRoadInfo", 721698) { bean, value ->
            bean.getMethod("setRoadIcon", Int::class.java).invoke(value, guide.icon)
            bean.getMethod("setRoadType", Int::class.java).invoke(value, -1)
            bean.getMethod("setSegRemainDis", Int::class.java).invoke(value, guide.meters)
            bean.getMethod("setRoadName", String::class.java).invoke(value, guide.currentRoad)
            bean.getMethod("setNextRoadName", String::class.java).invoke(value, guide.nextRoad)
        }
        Log.i(TAG, "CarLan navigation sent: icon=${guide.icon}, meters=${guide.meters}")

        // Lanes are resent only when they changed, but always for an inactive guide so the lane
        // display is emptied.
        if (sent?.lanes != guide.lanes || !guide.active) {
            runCatching {
                publish("VDNaviLaneInfo", 721697) { bean, value ->
                    val laneInfo = loader.loadClass("$BEANS.VDNaviLaneInfo\$LaneInfo")
                    val items = ArrayList<Any>()
                    val active = guide.lanes.isNotEmpty()
                    // Without lanes a single hidden placeholder row is sent
                    val source = guide.lanes.takeIf { active } ?: listOf(0)
                    for ((id, icon) in source.withIndex()) {
                        // Null lanes are skipped but keep their index. For lanes [1, null, 2],
                        // rows with ids 0 and 2 are sent.
                        if (icon == null) continue
                        items += laneInfo.getConstructor().newInstance().also { lane ->
                            laneInfo.getMethod("setLaneInfo", Int::class.java).invoke(lane, if (active) 1 else 0)
                            laneInfo.getMethod("setLaneId", Int::class.java).invoke(lane, id)
                            laneInfo.getMethod("setLaneIconId", Int::class.java).invoke(lane, icon)
                        }
                    }
                    bean.getMethod("setRoadInfo", ArrayList::class.java).invoke(value, items)
                }
                Log.i(TAG, "CarLan lanes sent: icons=${guide.lanes}")
            }.onFailure {
                if (it is ReflectiveOperationException) {
                    Log.w(TAG, "CarLan lane update failed", it)
                    // Leaving sent null makes the next flush retry every event, not just the
                    // lanes.
                    sent = null
                    if (!guide.active) release(context)
                    return
                }
                // Other failures reach the catch in send, which releases the binding.
                throw it
            }
        }
        sent = guide
        // Unbinds only after the cleared state has been delivered.
        if (!guide.active) release(context)
    }
}
