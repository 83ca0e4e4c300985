/*
 * Turns rhythm mode on and off by calling the audio object from BydCarMusicRhythmTool inside this
 * process, turning any thrown error into a logged false.
 */
package com.evvelin.xcertplay.hud

import android.content.Context
import android.os.Binder
import android.util.Log

/** 在本进程里直接调用车机音频设备的通道。 */
internal object BydCarMusicRhythmDirect : BydCarMusicRhythmCall {
    private const val TAG = "DiPlay-CarRhythm"
    /**
     * One Binder is reused as the token, so stop passes the same token that start used.
     */
    private val token = Binder()

    override fun supported(context: Context): Boolean =
        runCatching { BydCarMusicRhythmTool.audio() }
            .onFailure { Log.i(TAG, "no direct call: ${describe(it)}") }
            .isSuccess

    override fun start(context: Context): Boolean = call(true)

    override fun stop(context: Context) {
        call(false)
    }

    /** 沿用接口的默认实现。 */
    override fun sendBands(context: Context, bands: IntArray): Boolean = super.sendBands(context, bands)

    private fun call(start: Boolean): Boolean = runCatching {
        val audio = BydCarMusicRhythmTool.audio()
        if (start) audio.startRhythm(token) else audio.stopRhythm(token)
    }.onFailure {
        Log.w(TAG, "direct ${if (start) "start" else "stop"} failed: ${describe(it)}")
    }.isSuccess

    private fun describe(error: Throwable): String {
        // Logs the cause when one is present, so a wrapped error shows the underlying exception.
        val cause = error.cause ?: error
        return "${cause::class.java.simpleName}: ${cause.message}"
    }
}
