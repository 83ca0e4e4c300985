package com.privinor.app.update

/** One published release that can be offered: its version, notes and where its APK and checksum lie. */
data class ReleaseInfo(
    val tag: String,
    val version: AppVersion,
    val name: String,
    val notes: String,
    val apkUrl: String,
    /** Declared APK size in bytes; 0 when unknown. */
    val apkSize: Long,
    val checksumUrl: String,
)
