package com.privinor.core.settings

import android.content.Context
import android.os.Build

/** Which car the head unit sits in, as far as the engines need to know. */
enum class VehicleProfile {
    GENERIC,
    BYD_DILINK;

    companion object {
        /** BYD when the system names BYD as maker or brand, as HeadUnitDetector does. */
        @Suppress("UNUSED_PARAMETER")
        fun detect(context: Context): VehicleProfile =
            if ("byd" in "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()) BYD_DILINK else GENERIC
    }
}
