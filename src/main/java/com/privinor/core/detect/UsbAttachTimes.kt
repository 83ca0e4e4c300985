package com.privinor.core.detect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.privinor.core.entry.UsbRouterActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks the instant each USB device was attached, so callers can tell how
 * long the system permission prompt has had to resolve.
 */
object UsbAttachTimes {

    /** Default ceiling for waiting on the USB permission grant. */
    const val DEFAULT_GRANT_WAIT_MS = 2_000L

    /**
     * Keyed by device name. A concurrent map, since the receiver writes while pollers on other
     * threads read.
     */
    private val attachedAt = ConcurrentHashMap<String, Long>()
    private val watching = AtomicBoolean(false)

    fun attached(deviceName: String, at: Long = SystemClock.elapsedRealtime()) {
        attachedAt[deviceName] = at
    }

    fun detached(deviceName: String) {
        attachedAt.remove(deviceName)
    }

    /** When [deviceName] was attached, or null if that attach was never recorded. */
    fun attachedAt(deviceName: String): Long? = attachedAt[deviceName]

    /**
     * Milliseconds since [deviceName] attached, never negative. Null when the
     * attach was never recorded.
     */
    fun ageMillis(deviceName: String, now: Long = SystemClock.elapsedRealtime()): Long? =
        attachedAt[deviceName]?.let { (now - it).coerceAtLeast(0L) }

    /**
     * Start recording attach/detach. Idempotent — only the first call registers
     * the receiver.
     */
    fun watch(context: Context) {
        // Only the caller that flips the flag registers. The flag is never reset and the receiver
        // is never unregistered.
        if (!watching.compareAndSet(false, true)) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts that carry no readable device are ignored.
                val device = UsbRouterActivity.usbDevice(intent) ?: return
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> attached(device.deviceName)
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> detached(device.deviceName)
                }
            }
        }
        // Exported so the system's USB broadcasts reach the receiver.
        ContextCompat.registerReceiver(
            context.applicationContext,
            receiver,
            IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            },
            ContextCompat.RECEIVER_EXPORTED,
        )
    }
    /**
     * Wait for [device]'s USB permission to be granted, polling [granted] and
     * stopping as soon as it holds or the ceiling is reached.
     *
     * The device is re-read through [current] on each poll, keeping the previous
     * value when that read returns null.
     *
     * The clock and sleep are injectable so this is testable without real delays.
     */
    fun <D : Any> awaitDefaultGrant(
        device: D,
        current: (D) -> D?,
        nameOf: (D) -> String,
        granted: (D) -> Boolean,
        attachedAt: (String) -> Long?,
        now: () -> Long,
        sleep: (Long) -> Unit,
        max: Long = DEFAULT_GRANT_WAIT_MS,
    ): D {
        val started = now()
        // A null re-read keeps the device already held.
        var latest = current(device) ?: device
        while (!granted(latest)) {
            val at = now()
            // The attach time is re-read on every poll, so a detach or re-attach during the wait
            // moves the ceiling.
            val att = attachedAt(nameOf(latest))
            // Never wait past attach+max — from the recorded attach when there was one,
            // otherwise from when we started waiting — and always under an absolute
            // 2×max cap measured from the start.
            val ceiling = minOf((att ?: started) + max, (2 * max) + started)
            // With max 2000 and waiting started at 10000, an attach at 9500 gives a ceiling of
            // 11500, no recorded attach gives 12000, and an attach at 13000 is capped at 14000.
            if (at >= ceiling) return latest
            // At this point at is below the ceiling, so the sleep is positive and never overshoots
            // it; the last poll lands at the ceiling.
            sleep(minOf(POLL_MS, ceiling - at))
            latest = current(latest) ?: latest
        }
        return latest
    }

    /**
     * Upper bound on a single sleep between permission checks.
     */
    private const val POLL_MS = 100L
}
