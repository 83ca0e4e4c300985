package com.privinor.app.switcher

import android.os.Build
import android.view.WindowManager

/** The overlay window type: `TYPE_APPLICATION_OVERLAY` on O and later, `TYPE_PHONE` before. */
internal val overlayType: Int
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        // TYPE_PHONE is deprecated from O on, but this branch only runs below O.
        @Suppress("DEPRECATION")
        WindowManager.LayoutParams.TYPE_PHONE
    }
