/*
 * Keeps the car's music rhythm mode in line with a wanted on/off state, trying the in-process
 * channel first and the ADB helper second. All work runs on one daemon single-thread scheduler, so
 * startedBy and failures are only read and written from that thread, while setPlaying just records
 * the wish and queues apply. Band frames always go out through the helper, but only once some
 * channel has started, and only the newest waiting frame is sent. checkSupport asks both channels
 * on the same thread and completes a future with the answer.
 */
package com.evvelin.xcertplay.hud

import android.content.Context
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object BydCarMusicRhythm {
    private const val TAG = "DiPlay-CarRhythm"
    private const val MAX_RETRIES = 3
    private const val RETRY_MILLIS = 2_000L

    internal var direct: BydCarMusicRhythmCall = BydCarMusicRhythmDirect
    internal var helper: BydCarMusicRhythmCall = BydCarMusicRhythmHelper

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "diplay-car-rhythm").apply { isDaemon = true }
    }
    // 用户期望的开关状态，后续步骤靠比对当前状态决定是否动作
    @Volatile private var wanted = false
    // 当前是哪一条通道打开的车机节奏模式；null 表示没有打开
    private var startedBy: BydCarMusicRhythmCall? = null
    // 启动失败时的重试次数
    private var failures = 0
    // 最新一帧，排队机制保证同一时刻只有一个发送任务在等
    private val waitingBands = AtomicReference<IntArray?>(null)

    /** 设置期望的播放状态，在后台线程里打开或关闭车机节奏模式。 */
    fun setPlaying(context: Context, value: Boolean) {
        // Calls that repeat the current wish queue nothing, so a redundant setPlaying cannot
        // restart the retry cycle.
        if (wanted == value) return
        wanted = value
        val app = context.applicationContext
        executor.execute {
            failures = 0
            apply(app)
        }
    }

    /** 把一帧 16 路强度送到车机。 */
    fun sendBands(context: Context, bands: IntArray) {
        if (!BydCarMusicRhythmBands.valid(bands)) return
        val app = context.applicationContext
        // If a frame was already waiting, its task is still queued and will pick up this newer
        // one, so no second task is added; three frames arriving before the task runs send only
        // the third.
        if (waitingBands.getAndSet(bands) != null) return
        executor.execute {
            val frame = waitingBands.getAndSet(null) ?: return@execute
            // Frames that arrive while no channel is started are dropped, not kept for later.
            startedBy ?: return@execute
            if (!helper.sendBands(app, frame)) {
                // 这里只记录失败，不改动状态。
                Log.w(TAG, "rhythm bands not sent")
            }
        }
    }

    /** 探测当前机型是否支持车机音乐节奏。 */
    fun checkSupport(context: Context): CompletableFuture<Boolean> {
        val future = CompletableFuture<Boolean>()
        val app = context.applicationContext
        executor.execute {
            val supported = runCatching { direct.supported(app) || helper.supported(app) }.getOrDefault(false)
            Log.i(TAG, "check supported=$supported")
            future.complete(supported)
        }
        return future
    }

    private fun apply(context: Context) {
        // Returns when the state already matches the wish, for example wanted false with startedBy
        // null.
        if (wanted == (startedBy != null)) return
        if (startedBy == null) {
            // firstOrNull stops at the first start that returns true, so the helper is tried only
            // when the direct call fails.
            startedBy = listOf(direct, helper).firstOrNull { it.start(context) }
            if (startedBy == null) retry(context) else failures = 0
        } else {
            // 停止走和打开同一条通道。
            requireNotNull(startedBy).stop(context)
            startedBy = null
        }
        Log.i(TAG, "car music rhythm ${startedBy?.let { if (it == direct) "on (direct)" else "on (adb helper)" } ?: "off"}")
    }

    private fun retry(context: Context) {
        // 间隔逐次拉长，次数有限。
        if (!wanted || failures >= MAX_RETRIES) return
        failures += 1
        Log.i(TAG, "start again in ${failures * RETRY_MILLIS} ms (attempt $failures)")
        // Delays grow with each attempt, 2000, 4000 and 6000 ms, and after the third failure no
        // more retries are scheduled until failures is reset.
        executor.schedule({ apply(context) }, failures * RETRY_MILLIS, TimeUnit.MILLISECONDS)
    }
}
