package com.evtavan.openheadunit.utils

import android.content.Context
import android.os.Build

object AppPermissions {
    /** Whether the app may draw over other apps (always true before API 23). */
    fun isOverlayGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(context)
}
