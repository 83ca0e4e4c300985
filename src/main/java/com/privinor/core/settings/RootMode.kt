package com.privinor.core.settings

import android.content.Context

import com.privinor.core.diagnostics.EventLog

import java.io.ByteArrayOutputStream

import kotlin.concurrent.thread

/**
 * Root-mode provisioning, and the Wi-Fi low-latency mode while projecting.
 *
 * Commands run through su; each list ends in `true`, so a line that fails
 * does not fail the whole run.
 */
object RootMode {

    private const val TAG = "CarLink-Root"

    /** Whether the low-latency mode was last switched on. */
    @Volatile
    private var lowLatency = false

    /** Whether su answers as root. */
    fun available(): Boolean = run("id")?.contains("uid=0") == true

    /** Grants over root what the app needs: VPN consent, overlay, a deviceidle
     * whitelist entry, and the given runtime permissions. */
    fun grant(
        context: Context,
        runtimePermissions: List<String>,
    ): Boolean {
        val pkg = context.packageName
        // Joining with "; " runs every command even after one fails. The trailing true gives exit
        // status 0, so null means that su itself failed or the run timed out.
        val ok = run(grantCommands(pkg, runtimePermissions).joinToString("; ")) != null
        EventLog.add(TAG, "grants over root: ${if (ok) "done" else "failed"}")
        return ok
    }

    /** The grant commands, kept apart from the runner so they can be tested. */
    internal fun grantCommands(
        pkg: String,
        runtimePermissions: List<String>,
    ): List<String> =
        listOf(
            "appops set $pkg ACTIVATE_VPN allow",
            "appops set $pkg SYSTEM_ALERT_WINDOW allow",
            "dumpsys deviceidle whitelist +$pkg >/dev/null",
        ) +
            runtimePermissions.map { "pm grant $pkg $it 2>/dev/null" } +
            "true"

    /** Switches Wi-Fi low-latency mode on or off; does nothing if it is already in that state. */
    fun projecting(on: Boolean) {
        // lowLatency is set before the commands run, so a failed switch is not retried by another
        // call with the same value.
        if (on == lowLatency) return
        lowLatency = on
        val ok = run(projectionCommands(on).joinToString("; ")) != null
        EventLog.add(TAG, "Wi-Fi low-latency mode ${if (on) "on" else "off"}: ${if (ok) "done" else "failed"}")
    }

    /** The commands for switching low-latency mode; switching on also turns off power save. */
    internal fun projectionCommands(on: Boolean): List<String> =
        if (on) {
            // Errors go to /dev/null, so a missing interface or command only drops that line.
            listOf(
                "cmd wifi force-low-latency-mode enabled 2>/dev/null",
                "iw dev wlan0 set power_save off 2>/dev/null",
                "iw dev p2p0 set power_save off 2>/dev/null",
                "true",
            )
        } else {
            // Switching off only disables low-latency mode; power save is left as it was set when
            // switching on.
            listOf("cmd wifi force-low-latency-mode disabled 2>/dev/null", "true")
        }

    /**
     * Runs one shell line as root and returns its output, or null if it failed,
     * exited non-zero or did not finish within 20 seconds.
     *
     * The output is drained on its own thread and joined with a deadline, so a
     * pipe held open cannot block the caller past it.
     */
    internal fun run(command: String): String? =
        runCatching {
            // stderr is merged into stdout, so one drain reads everything and the process cannot
            // stall on a full stderr pipe.
            val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
            val output = ByteArrayOutputStream()
            // The thread is a daemon, so a drain that never ends does not keep the process alive.
            val drain = thread(isDaemon = true) { runCatching { process.inputStream.copyTo(output) } }
            // 20,000 ms is the 20-second deadline.
            drain.join(20000)
            if (drain.isAlive) {
                // On timeout, the process is destroyed and whatever output was collected is
                // discarded.
                process.destroy()
                return null
            }
            // The drain has ended, so stdout is closed; waitFor then gives the exit code, and
            // non-zero yields null.
            output.toString().takeIf { process.waitFor() == 0 }
        }.getOrNull()
}
