package com.evvelin.xcertplay

import android.content.Context
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/**
 * Switches the Geely cluster projection ON/OFF via `android.os.ServiceManager` → `DimNaviService`
 * binder → `notifyDimProjectScreenSwitch(int)` (transaction 9), and reads its state through
 * `getDimProjectScreenStatus()` (transaction 10).
 */
object GeelyClusterProjection {
    private const val TAG = "DiPlay-Cluster"
    private const val SERVICE = "DimNaviService"
    private const val DESCRIPTOR = "ecarx.dimprotocol.custom.service.IDimNaviService"
    private const val GET_PROJECT_SCREEN_STATUS = 10
    private const val NOTIFY_PROJECT_SCREEN_SWITCH = 9

    /**
     * The last state this process successfully set, so a hold taken by this run is not mistaken
     * for one left behind by a previous run.
     */
    @Volatile private var heldInProcess: Boolean = false

    /**
     * The `DimNaviService` binder, or null when the system has none. Reflection keeps this
     * compiling where `ServiceManager` is hidden; never throws.
     */
    private fun service(): IBinder? = try {
        Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, SERVICE) as? IBinder
    } catch (error: Throwable) {
        Log.w(TAG, "dim projection: ServiceManager.getService($SERVICE) failed", error)
        null
    }

    /**
     * Whether the cluster is currently projecting. Null when the service is missing or the call
     * fails.
     */
    fun status(): Boolean? {
        val binder = service() ?: return null
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            // The descriptor must match the service's interface or the call is refused. The
            // failure lands in the catch below.
            data.writeInterfaceToken(DESCRIPTOR)
            binder.transact(GET_PROJECT_SCREEN_STATUS, data, reply, 0)
            // This rethrows any exception the service wrote into the reply. It is caught below and
            // reported as null.
            reply.readException()
            reply.readInt() != 0
        } catch (error: Throwable) {
            Log.w(TAG, "dim projection: getDimProjectScreenStatus() failed", error)
            null
        } finally {
            // The parcels are recycled in finally, so they go back to the pool on failure too.
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * `notifyDimProjectScreenSwitch(on)`. Never throws; true on success.
     *
     * On success, [context] (when given) keeps the persisted hold flag in step with [on].
     */
    fun set(on: Boolean, context: Context? = null): Boolean {
        val binder = service() ?: run {
            Log.i(TAG, "dim projection: $SERVICE is not registered")
            return false
        }
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeInt(if (on) 1 else 0)
            // Flags 0 make this a two-way call: it waits for the reply that readException() then
            // checks.
            binder.transact(NOTIFY_PROJECT_SCREEN_SWITCH, data, reply, 0)
            reply.readException()
            Log.i(TAG, "dim projection: notifyDimProjectScreenSwitch($on) ok")
            // The hold is persisted only after the call succeeded. A failed switch leaves the
            // stored flag as it was.
            if (context != null) AirPlayPersistence.saveClusterProjectionHeld(context, on)
            heldInProcess = on
            true
        } catch (error: Throwable) {
            Log.w(TAG, "dim projection: notifyDimProjectScreenSwitch($on) failed", error)
            false
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * Releases a hold left behind by an earlier run. If the cluster is still projecting it is
     * handed back; if it isn't, the persisted flag is just forgotten; if its state is unknown the
     * flag is kept for the next launch.
     */
    fun releaseStale(context: Context) {
        val action = staleProjectionAction(
            heldInProcess = heldInProcess,
            claimed = AirPlayPersistence.loadClusterProjectionHeld(context),
            mapEnabled = AirPlayPersistence.loadClusterMapEnabled(context),
            supported = try { GeelyClusterDisplay.supported() } catch (_: Throwable) { false },
            projecting = ::status,
        )
        when (action) {
            StaleProjectionAction.NONE -> Unit
            StaleProjectionAction.FORGET -> AirPlayPersistence.saveClusterProjectionHeld(context, false)
            StaleProjectionAction.HAND_BACK -> {
                Log.i(TAG, "dim projection: handing back a projection left on by a previous run")
                set(false, context)
            }
        }
    }
}

/**
 * What to do about a hold the previous run may have left behind. [projecting] is consulted only when
 * its answer is needed.
 */
internal fun staleProjectionAction(
    heldInProcess: Boolean,
    claimed: Boolean,
    mapEnabled: Boolean,
    supported: Boolean,
    projecting: () -> Boolean?,
): StaleProjectionAction {
    // Nothing persisted to undo, or this run is the one doing the holding.
    if (heldInProcess || !claimed) return StaleProjectionAction.NONE

    // The map mode still wants the hold.
    if (mapEnabled) return StaleProjectionAction.NONE

    // Unsupported hardware holds nothing we can reach.
    if (!supported) return StaleProjectionAction.FORGET

    // An unknown state keeps the flag rather than forgetting a hold that may still be active.
    return when (projecting()) {
        true -> StaleProjectionAction.HAND_BACK
        false -> StaleProjectionAction.FORGET
        null -> StaleProjectionAction.NONE
    }
}
