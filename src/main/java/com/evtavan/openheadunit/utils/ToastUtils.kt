package com.evtavan.openheadunit.utils

import android.content.Context
import android.widget.Toast
import com.evtavan.openheadunit.HostIntegration

object ToastUtils {
    /** Shows a toast unless the host's toast handler consumes it. */
    fun showToast(context: Context, text: CharSequence, duration: Int, forced: Boolean = false) {
        if (HostIntegration.toastHandler?.invoke(context, text, forced) == true) return
        Toast.makeText(context, text, duration).show()
    }
}
