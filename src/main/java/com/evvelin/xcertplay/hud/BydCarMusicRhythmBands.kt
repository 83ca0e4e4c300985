/*
 * Checks and parses 16-entry band frames and builds the matching feature IDs, while Feed pushes a
 * frame to a manager object found by reflection. parse turns space-separated text into a frame,
 * and Feed.send pairs that frame with featureIds() and the device type read once in init.
 */
package com.evvelin.xcertplay.hud

import android.content.Context
import android.os.Looper
import java.lang.reflect.Method

/**
 * 车机音乐节奏的 16 路强度：校验、文本解析与特征 ID。
 */
object BydCarMusicRhythmBands {
    const val COUNT = 16
    private const val FIRST_FEATURE_ID = 774897672
    private const val FEATURE_STEP = 4

    /**
     * Each band must lie in 1..15, so a single 0 or 16 rejects the whole frame.
     */
    fun valid(bands: IntArray): Boolean = bands.size == COUNT && bands.all { it in 1..15 }

    fun parse(text: String): IntArray? {
        // Splitting on single spaces and dropping empty fields lets runs of spaces between numbers
        // pass.
        val fields = text.trim().split(" ").filter { it.isNotEmpty() }
        if (fields.size != COUNT) return null
        val result = IntArray(COUNT)
        // Any field that is not an integer makes parse return null at once.
        for (i in result.indices) result[i] = fields[i].toIntOrNull() ?: return null
        return result.takeIf { valid(result) }
    }

    /**
     * IDs step by 4, so band i uses FIRST_FEATURE_ID + 4*i and band 15 gets FIRST_FEATURE_ID + 60.
     */
    fun featureIds(): IntArray = IntArray(COUNT) { it * FEATURE_STEP + FIRST_FEATURE_ID }

    /**
     * 通过反射拿到 BYDAutoDeviceManager，以 com.android.shell 的身份调用 setIntArray。
     */
    class Feed {
        private val manager: Any
        private val setIntArray: Method
        private val type: Int

        init {
            // 主 Looper 可能已经准备过，失败时忽略。
            runCatching { Looper.prepareMainLooper() }
            // Any missing class or method throws here, so a Feed can only be constructed where
            // every lookup succeeds.
            val activityThread = Class.forName("android.app.ActivityThread")
            val system = activityThread.getMethod("systemMain").invoke(null)
            val context = activityThread.getMethod("getSystemContext").invoke(system)
                as Context
            // 以 shell 包的上下文获取管理器与音频设备。
            val shell = context.createPackageContext("com.android.shell", 0)
            val managerClass = Class.forName("android.hardware.bydauto.BYDAutoDeviceManager")
            manager = checkNotNull(
                managerClass.getMethod("getInstance", Context::class.java).invoke(null, shell),
            )
            val expected = arrayOf(Int::class.javaPrimitiveType!!, IntArray::class.java, IntArray::class.java)
            // first throws NoSuchElementException when no overload takes exactly (int, int[],
            // int[]).
            setIntArray = managerClass.methods.first {
                it.name == "setIntArray" && it.parameterTypes.contentEquals(expected)
            }
            val deviceClass = Class.forName("android.hardware.bydauto.audio.BYDAutoAudioDevice")
            val device = checkNotNull(
                deviceClass.getMethod("getInstance", Context::class.java).invoke(null, shell),
            )
            // Read once, so every send uses the device type found at construction.
            type = (deviceClass.getMethod("getDevicetype").invoke(device) as Number).toInt()
        }

        /** 返回 setIntArray 的结果码。 */
        fun send(bands: IntArray): Int =
            (setIntArray.invoke(manager, type, featureIds(), bands) as Number).toInt()
    }
}
