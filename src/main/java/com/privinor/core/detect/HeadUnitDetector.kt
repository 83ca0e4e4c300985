/*
 * Classifies the device as a car display or a handheld from UI mode, system features, brand,
 * battery, accelerometer and auto-rotate settings. Both checks first consult
 * ScreenType.forcedHandheld, so a non-null override decides the result, with opposite polarity in
 * each. isFyt is computed once on first access and then cached.
 */
package com.privinor.core.detect

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings

/**
 * 判断「车机屏 vs 手机/平板」。
 *
 * 多信号组合，任一车机信号命中即判车机屏。
 * [ScreenType.forcedHandheld] 调试覆写可绕过。
 */
object HeadUnitDetector {
    /** 车机屏信号：任一命中即判车机屏 */
    fun looksLikeCarDisplay(
        context: Context,
        trustCarMode: Boolean = true,
    ): Boolean {
        // An override of true means handheld, so the car-display answer is its negation.
        ScreenType.forcedHandheld?.let { return !it }
        val config = context.resources.configuration
        val modeType = config.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (trustCarMode && modeType == Configuration.UI_MODE_TYPE_CAR) return true
        val pm = context.packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) return true
        // Manufacturer and brand are joined and lowercased, so "BYD" in either field matches.
        val brand = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        if ("byd" in brand) return true
        // 既无电话功能又无电池，按车机屏算
        return !(pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || hasBattery(context))
    }

    /** 手机/平板形态判定，供 [ScreenType] 缓存复用 */
    fun handheld(context: Context): Boolean {
        ScreenType.forcedHandheld?.let { return it }
        val pm = context.packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) return false
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // A missing sensor service or no accelerometer rules out handheld.
        if (sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) return false
        // Auto-rotate must read exactly 1; an absent setting defaults to 0 and rejects handheld.
        if (Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) != 1) return false
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || hasBattery(context)
    }

    /**
     * A failed registration, a null sticky intent or a missing EXTRA_PRESENT all count as battery
     * present.
     */
    private fun hasBattery(context: Context): Boolean =
        runCatching {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
            ?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) ?: true

    private val FYT_PROPERTIES =
        listOf(
            "ro.lsec.platform",
            "ro.build.fytmanufacturer",
            "ro.fyt.uiid",
        )

    /** 是否 FYT 系统（任一 FYT 系统属性存在） */
    val isFyt: Boolean by lazy { FYT_PROPERTIES.any { SystemProps.get(it) != null } }
}
