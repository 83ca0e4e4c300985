/*
 * Keeps a weak reference to the live CarPlay host activity and picks the host class that should
 * show CarPlay: the open screen's class if one is alive, else the class the persisted same-task
 * setting selects. Hosts call forwarded when they start, to relaunch into the right class or
 * register themselves, and destroyed to unregister.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.util.Log
import java.lang.ref.WeakReference

internal object CarPlayScreen {
    private const val TAG = "DiPlay"

    /**
     * Weak so a finished host can still be collected; current() also ignores it once it is
     * finishing or destroyed.
     */
    @Volatile
    private var open: WeakReference<CarPlayHostActivity>? = null

    fun target(context: Context): Class<out CarPlayHostActivity> =
        current()?.javaClass ?: preferred(context)

    fun intent(context: Context): Intent =
        Intent(context, target(context))

    fun current(): CarPlayHostActivity? {
        val screen = open?.get()
        return screen?.takeUnless { it.isFinishing || it.isDestroyed }
    }

    private fun preferred(context: Context): Class<out CarPlayHostActivity> =
        if (AirPlayPersistence.loadCarPlaySameTask(context)) {
            SameTaskCarPlayHostActivity::class.java
        } else {
            CarPlayHostActivity::class.java
        }

    /**
     * Returns true only when screen was finished in favour of another class; otherwise screen
     * becomes the open one.
     */
    fun forwarded(screen: CarPlayHostActivity): Boolean {
        val existing = current()
        val wanted = existing?.javaClass ?: preferred(screen)
        if (wanted != screen.javaClass) {
            Log.i(TAG, "CarPlay screen ${screen.javaClass.simpleName} forwarded to ${wanted.simpleName}")
            val intent = Intent(screen.intent)
                .setClass(screen, wanted)
                .setFlags(0)
            val started = OwnScreenStart.start(screen, intent)
            // If the start failed and no other screen is open, screen stays and registers itself
            // rather than leaving nothing shown.
            if (started || existing != null) {
                if (screen.isTaskRoot) {
                    screen.finishAndRemoveTask()
                } else {
                    screen.finish()
                }
                return true
            }
        }
        open = WeakReference(screen)
        return false
    }

    fun destroyed(screen: CarPlayHostActivity) {
        // Identity check, so destroying an older screen never clears a newer registered one.
        if (open?.get() === screen) {
            open = null
        }
    }

    /**
     * Returns false when nothing is open or the open class already matches the setting.
     */
    fun closeIfElsewhere(context: Context): Boolean {
        val screen = current() ?: return false
        if (screen.javaClass == preferred(context)) return false
        if (screen is SameTaskCarPlayHostActivity) {
            screen.finish()
        } else {
            screen.finishAndRemoveTask()
        }
        return true
    }

    fun report(context: Context): String =
        buildString {
            append("sameTask=").append(AirPlayPersistence.loadCarPlaySameTask(context))
            val screen = current()
            if (screen == null) {
                append(" open=none")
            } else {
                append(" open=").append(screen.javaClass.simpleName)
                    .append(" task=").append(screen.taskId)
                // A failure from isTaskRoot is reported as null.
                append(" taskRoot=").append(runCatching { screen.isTaskRoot }.getOrNull())
                append(" multiWindow=").append(screen.isInMultiWindowMode)
                append(" display=").append(screen.window?.decorView?.display?.displayId)
            }
        }
}
