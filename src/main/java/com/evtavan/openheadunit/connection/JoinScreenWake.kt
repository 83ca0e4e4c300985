package com.evtavan.openheadunit.connection

import android.content.Context
import android.os.PowerManager
import com.evtavan.openheadunit.utils.AppLog

/**
 * Holds this unit's screen lit while a phone is joining it, for as long as the pure
 * [JoinScreenWakePolicy] says that can help. With the screen off, this unit's WiFi can
 * drop the phone's DHCP.
 *
 * The lock is held for at most [JoinScreenWakePolicy.HOLD_MS] and is let go by [end] or
 * when that time runs out.
 */
class JoinScreenWake(private val context: Context) {

    private var lock: PowerManager.WakeLock? = null
    private var owner: Any? = null
    private var saidRuledOut = false

    /**
     * Lights the screen for a join when the policy says it can help, and says what it did.
     * [refusalsInARow] is how many joins the phone has already lost with the screen held,
     * the evidence the policy rules the screen out with.
     */
    @Synchronized
    fun begin(owner: Any, refusalsInARow: Int): JoinScreenWakePolicy.Hold {
        // Null when PowerManager is unavailable, which the policy turns into NONE.
        val screenIsOn = context.getSystemService(PowerManager::class.java)?.isInteractive
        val hold = JoinScreenWakePolicy.hold(screenIsOn, refusalsInARow)
        if (hold == JoinScreenWakePolicy.Hold.RULED_OUT) {
            if (!saidRuledOut) {
                saidRuledOut = true
                AppLog.i(
                    "NativeAA: the phone refused $refusalsInARow joins in a row with this unit's " +
                        "screen held for it, so the screen is not what stops it and is left alone " +
                        "from here."
                )
            }
            return hold
        }
        // Reset so a later run of refusals is logged again.
        saidRuledOut = false
        if (hold == JoinScreenWakePolicy.Hold.NONE) return hold
        try {
            // One lock is created and reused. It is not reference counted, so each acquire
            // restarts the timeout instead of stacking, and one release lets it go.
            val l = lock ?: newLock().also { lock = it }
            l.acquire(JoinScreenWakePolicy.HOLD_MS)
            // Set only after a successful acquire. A later begin takes ownership from an earlier
            // caller, whose end is then skipped.
            this.owner = owner
        } catch (e: RuntimeException) {
            AppLog.w(
                "NativeAA: the screen could not be held for the phone's join (${e.message}); " +
                    "with it dark, this unit's WiFi can drop the phone's DHCP."
            )
            return JoinScreenWakePolicy.Hold.NONE
        }
        if (hold == JoinScreenWakePolicy.Hold.WAKE)
            AppLog.i(
                "NativeAA: this unit's screen was off as the phone came to join, so it is lit for " +
                    "the join (${JoinScreenWakePolicy.HOLD_MS / 1000}s at most): with the screen " +
                    "off, this unit's WiFi can drop the phone's DHCP."
            )
        else
            AppLog.d("NativeAA: keeping the screen lit for the phone's join.")
        return hold
    }

    /**
     * Lets go of whatever is held. Skips a caller that does not hold it; a null [owner]
     * lets go regardless.
     */
    @Synchronized
    fun end(owner: Any?, why: String) {
        // Owners are compared by identity.
        if (owner != null && owner !== this.owner) return
        this.owner = null
        val l = lock ?: return
        // The timeout may already have released the lock.
        if (!l.isHeld) return
        l.release()
        AppLog.i("NativeAA: the screen held for the phone's join is let go ($why).")
    }

    @Suppress("DEPRECATION")
    private fun newLock(): PowerManager.WakeLock {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val mode =
            PowerManager.SCREEN_DIM_WAKE_LOCK or
                // Turns the screen on when acquired, and keeps it on a short while after release.
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE
        return pm.newWakeLock(mode, "OpenHeadunit:NativeJoin").apply { setReferenceCounted(false) }
    }
}
