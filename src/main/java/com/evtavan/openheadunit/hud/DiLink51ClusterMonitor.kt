package com.evtavan.openheadunit.hud

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.annotation.RequiresApi

/**
 * Follows the DiLink 5.1 cluster's foreground card through usage events: the last activity of the
 * cluster app brought to the front names its theme (…Map…, …Simple…, else the scenario card).
 */
@RequiresApi(28)
class DiLink51ClusterMonitor(context: Context, private val onState: (ClusterActivityState.Snapshot) -> Unit) {
    private val usage = context.getSystemService(UsageStatsManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var since = System.currentTimeMillis() - LOOKBACK_MS
    private val poll = object : Runnable {
        override fun run() {
            read()?.let(onState)
            handler.postDelayed(this, POLL_MS)
        }
    }

    fun start() = poll.run()

    fun stop() = handler.removeCallbacks(poll)

    private fun read(): ClusterActivityState.Snapshot? {
        val now = System.currentTimeMillis()
        val events = usage?.queryEvents(since, now) ?: return null
        since = now
        var last: String? = null
        val event = UsageEvents.Event()
        while (events.getNextEvent(event)) {
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED && event.packageName.startsWith(CLUSTER_PACKAGE)) {
                last = event.className
            }
        }
        val name = last ?: return null
        val theme = when {
            name.contains("Map", ignoreCase = true) -> ClusterMapConfig.Theme.MAP
            name.contains("Simple", ignoreCase = true) -> ClusterMapConfig.Theme.SIMPLE
            else -> ClusterMapConfig.Theme.SCENARIO
        }
        return ClusterActivityState.Snapshot(theme, mapVisible = !name.contains("Hide", ignoreCase = true))
    }

    companion object {
        private const val CLUSTER_PACKAGE = "com.byd.cluster"
        private const val POLL_MS = 1_000L
        private const val LOOKBACK_MS = 60_000L

        /** Whether the app holds usage access. */
        fun hasAccess(context: Context): Boolean {
            val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
            @Suppress("DEPRECATION")
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
        }
    }
}
