package com.privinor.core.detect

/**
 * 车机当前装着的一个应用。
 *
 * @param versionName 车机上装的版本；装了但没读到版本时 null
 * @param versionCode 车机上装的 versionCode
 */
data class InstalledApp(
    val packageName: String,
    val versionName: String?,
    val versionCode: Long,
)
