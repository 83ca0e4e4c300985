package com.evtavan.openheadunit.aap

import android.content.Context
import android.os.Build

/** The Jaecoo J8 head unit, whose cluster shows the now-playing card and the map well. */
object JaecooClusterMusic {
    fun isSupported(context: Context): Boolean = Build.PRODUCT == "g7ph_t22_int"
}
