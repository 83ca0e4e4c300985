package com.privinor.core.connection

import android.content.Context
import android.net.VpnService
import com.privinor.core.diagnostics.EventLog
import com.evvelin.xcertplay.VpnPreConsent
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Grants our VPN consent over adb via [VpnPreConsent].
 *
 * The grant's result is not trusted: callers re-check [VpnService.prepare] afterwards.
 *
 * The grant is tried at most once per process.
 */
internal object AdbVpnConsent {
    /**
     * Returns whether VPN consent is granted, trying the adb grant once if it is not. The grant
     * runs off the caller's thread and is waited for at most [BUDGET_MILLIS].
     */
    fun ensure(context: Context): Boolean {
        val app = context.applicationContext
        return ensure(
            granted = { runCatching { VpnService.prepare(app) == null }.getOrDefault(false) },
            tried = tried,
            budgetMillis = BUDGET_MILLIS,
            grant = { EventLog.add("CarLink", "VPN consent over adb: ${VpnPreConsent.grant(app)}") },
        )
    }

    /**
     * The latch + bounded re-check, parameterized so it is exercisable without PackageManager
     * statics: [granted] stands in for [VpnService.prepare], [grant] for [VpnPreConsent.grant].
     */
    internal fun ensure(
        granted: () -> Boolean,
        tried: AtomicBoolean,
        budgetMillis: Long,
        grant: () -> Unit,
    ): Boolean {
        if (granted()) return true
        // Only the first caller in the process runs the grant; later calls only re-check, even if
        // that grant failed.
        if (!tried.compareAndSet(false, true)) return false
        // Daemon so a hung grant cannot keep the process alive; failures are swallowed and the
        // re-check decides.
        val grantThread = thread(isDaemon = true, name = "carlink-vpn-adb") { runCatching { grant() } }
        // Wait at most budgetMillis for the grant before re-checking.
        grantThread.join(budgetMillis)
        // If the grant is still running after the budget, this may return false while the thread
        // continues.
        return granted()
    }

    private val tried = AtomicBoolean(false)

    private const val BUDGET_MILLIS = 1_000L
}
