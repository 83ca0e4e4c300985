package com.privinor.app.switcher

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.privinor.core.core.Engine

/**
 * Tells the main process when a projection screen comes to the front or leaves it. The Android
 * Auto engine runs in its own process, so its screens are reported by broadcast; the main process
 * ([SwitcherController]) folds them into its [FrontState].
 */
object ProjectionVisibility {
    internal const val ACTION = "com.privinor.app.action.PROJECTION_VISIBILITY"
    internal const val EXTRA_ENGINE = "engine"
    internal const val EXTRA_FRONT = "front"

    /** Reports this process's projection screens to the main process. */
    fun installInEngineProcess(app: Application) {
        app.registerActivityLifecycleCallbacks(
            onFront { activity, front ->
                val engine = engineOf(activity) ?: return@onFront
                app.sendBroadcast(
                    Intent(ACTION).setPackage(app.packageName)
                        .putExtra(EXTRA_ENGINE, engine.name)
                        .putExtra(EXTRA_FRONT, front),
                )
            },
        )
    }

    /** The engine whose projection [activity] shows, or null for a CarLink screen. */
    internal fun engineOf(activity: Activity): Engine? = when (activity.javaClass.name) {
        "com.evtavan.openheadunit.aap.AapProjectionActivity" -> Engine.ANDROID_AUTO
        "com.evvelin.xcertplay.CarPlayHostActivity" -> Engine.CARPLAY
        else -> null
    }

    /** Lifecycle callbacks calling [block] with true on resume and false on pause. */
    internal fun onFront(block: (Activity, Boolean) -> Unit) = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = block(activity, true)
        override fun onActivityPaused(activity: Activity) = block(activity, false)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
