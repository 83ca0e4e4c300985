/*
 * Runs BydCarMusicRhythmTool from this app's APK through app_process over a local ADB connection
 * and exchanges text commands with it. supported runs a one-off probe on its own connection, while
 * start, stop and sendBands share one long-lived stdin shell opened lazily by open and torn down
 * by close after a bad reply. open sets adb and shell, and close clears both.
 */
package com.evvelin.xcertplay.hud

import android.content.Context
import android.util.Log
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb

/** 经本机 ADB 在车机上启动工具进程，并通过它的标准输入收发指令的通道。 */
internal object BydCarMusicRhythmHelper : BydCarMusicRhythmCall {
    private const val TAG = "DiPlay-CarRhythm"
    private var adb: LocalAdb? = null
    private var shell: LocalAdb.InteractiveShell? = null

    override fun supported(context: Context): Boolean =
        runCatching {
            LocalAdb(AdbKeys.load(context)).use { client ->
                client.connect(false) == LocalAdb.Access.READY &&
                    BydAmbientLightWorkerProtocol.reply(client.shell(command(context, "--probe"))) == "supported"
            }
        }.getOrDefault(false)

    override fun start(context: Context): Boolean {
        // Reuses the open shell, otherwise opens one; when that fails the start reports false.
        val channel = shell ?: open(context) ?: return false
        val answer = BydAmbientLightWorkerProtocol.reply(channel.exchangeBounded("start"))
        if (answer == "started") return true
        Log.w(TAG, "helper replied $answer")
        close()
        return false
    }

    override fun stop(context: Context) {
        val channel = shell ?: return
        val answer = BydAmbientLightWorkerProtocol.reply(channel.exchangeBounded("stop")) ?: return
        if (answer != "stopped") {
            Log.w(TAG, "helper replied $answer")
            close()
        }
    }

    override fun sendBands(context: Context, bands: IntArray): Boolean {
        val channel = shell ?: open(context) ?: return false
        val answer = BydAmbientLightWorkerProtocol.reply(channel.exchangeBounded("bands ${bands.joinToString(" ")}"))
        if (answer == "bands") return true
        Log.w(TAG, "helper replied $answer to bands")
        // Only a missing reply closes the shell; a wrong text reply keeps it for the next frame.
        if (answer == null) close()
        return false
    }

    private fun open(context: Context): LocalAdb.InteractiveShell? {
        // Clears any earlier connection first so it is not left open when a new one replaces it.
        close()
        adb = LocalAdb(AdbKeys.load(context))
        val connected = adb!!.connect(false)
        if (connected != LocalAdb.Access.READY) {
            Log.w(TAG, "no adb access")
            close()
            return null
        }
        // A null shell also closes the ADB connection before returning null.
        val channel = adb!!.openShell(command(context, "--stdin")) ?: return null.also { close() }
        // The ping gets a bound of 10_000, and the shell is kept only after the helper answers
        // ready.
        if (BydAmbientLightWorkerProtocol.reply(channel.exchangeBounded("ping", 10_000)) != "ready") {
            Log.w(TAG, "helper not ready")
            channel.close()
            close()
            return null
        }
        shell = channel
        return channel
    }

    private fun close() {
        runCatching { shell?.close() }
        shell = null
        runCatching { adb?.close() }
        adb = null
    }

    private fun command(context: Context, mode: String): String {
        // Each single quote becomes '\'' so the path stays one single-quoted shell word; a/b'c
        // becomes a/b'\''c.
        val apk = context.applicationInfo.sourceDir.replace("'", "'\\''")
        return "CLASSPATH='$apk' app_process /system/bin ${BydCarMusicRhythmTool::class.java.name} $mode"
    }
}
