package com.evtavan.openheadunit.utils

import android.util.Log

/** The engine's log, all under one logcat tag. */
object AppLog {
    private const val TAG = "OPENHU"

    fun d(message: String) { Log.d(TAG, message) }
    fun i(message: String) { Log.i(TAG, message) }
    fun w(message: String) { Log.w(TAG, message) }
    fun e(message: String, throwable: Throwable? = null) { Log.e(TAG, message, throwable) }
}
