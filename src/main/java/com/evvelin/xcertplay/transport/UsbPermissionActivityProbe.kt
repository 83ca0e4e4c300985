/*
 * Reports whether the SystemUI USB-permission activity exists and is enabled, reading
 * PackageManager state only. inspect gives UNKNOWN outside the supported SDK range. Otherwise it
 * delegates to probe, which combines the enabled settings of the activity and of its app.
 */
package com.evvelin.xcertplay.transport

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Reads the state of SystemUI's USB-permission component.
 * It neither invokes it nor asks the user to grant a permission.
 */
object UsbPermissionActivityProbe {
  const val COMPONENT = "com.android.systemui/com.android.systemui.usb.UsbPermissionActivity"

  enum class State {
    AVAILABLE, UNAVAILABLE, UNKNOWN
  }

  data class Result(val state: State) {
    fun diagnostic(): String =
      "USB permission UI state=$state component=$COMPONENT"
  }

  fun inspect(context: Context): Result {
    if (!supportsProbe()) return Result(State.UNKNOWN)
    return Result(probe(context.applicationContext.packageManager))
  }

  internal fun supportsProbe(sdk: Int = Build.VERSION.SDK_INT): Boolean = sdk in 25..28

  internal fun probe(manager: PackageManager): State = try {
    val component = ComponentName.unflattenFromString(COMPONENT)!!
    val activity = manager.getActivityInfo(component, 512)
    val componentEnabled = enabled(manager.getComponentEnabledSetting(component), activity.enabled)
    val appEnabled = enabled(
      manager.getApplicationEnabledSetting(component.packageName),
      activity.applicationInfo.enabled,
    )
    // AVAILABLE needs both the activity and its package to be enabled.
    if (componentEnabled && appEnabled) State.AVAILABLE else State.UNAVAILABLE
  } catch (_: PackageManager.NameNotFoundException) {
    // A missing package or activity counts as UNAVAILABLE, while any other exception gives
    // UNKNOWN.
    State.UNAVAILABLE
  } catch (_: Exception) {
    State.UNKNOWN
  }

  /**
   * An explicit ENABLED wins, DEFAULT falls back to the manifest flag, and every other setting,
   * such as a disabled one, counts as off.
   */
  private fun enabled(setting: Int, manifestEnabled: Boolean): Boolean = when (setting) {
    PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> manifestEnabled
    else -> false
  }
}
