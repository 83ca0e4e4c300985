package com.privinor.app.diagnostics

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import com.privinor.app.R

object SystemScreens {
    /**
     * "Display over other apps" screen. Tries the stock overlay settings first; on the
     * `g7ph_t22_int` build it then tries the `rikka.appops` app and shows a toast; everywhere
     * else it falls back to the app's details page.
     */
    fun openOverlaySettings(context: Context) {
        // 1. Stock overlay settings.
        if (launch(context, overlaySettingsIntent(context))) return

        // 2. On this build, try the App Ops app and tell the user what to do there.
        if (Build.PRODUCT == "g7ph_t22_int") {
            val appOps = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("rikka.appops", "rikka.appops.home.HomeActivity")
            // The App Ops hint appears only after that app actually opened. Both messages include
            // the package name.
            if (launch(context, appOps)) {
                Toast.makeText(
                    context,
                    context.getString(R.string.carlink_overlay_open_app_ops, context.packageName),
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.carlink_overlay_screen_unavailable, context.packageName),
                    Toast.LENGTH_LONG,
                ).show()
            }
            // This build returns here even when App Ops is missing, so it never falls through to
            // app details.
            return
        }

        // 3. Normal app info.
        launch(context, appDetails(context))
    }

    /**
     * The overlay settings intent. The `package:` data is only set below API 30.
     */
    fun overlaySettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            // From API 30 the intent carries no package data.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                data = Uri.fromParts("package", context.packageName, null)
            }
        }

    /**
     * The system battery-optimization screen, falling back to the app's details page.
     */
    fun openBatterySettings(context: Context) {
        open(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    /**
     * Android Settings' app-details screen for this app.
     */
    fun openAppDetails(context: Context) {
        open(context, appDetails(context))
    }

    private fun appDetails(context: Context): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )

    /**
     * Launches [intent]; if that fails, falls back to app-details unless [intent] already is
     * app-details.
     */
    private fun open(context: Context, intent: Intent) {
        if (launch(context, intent)) return
        // Skips a second identical launch when app details itself just failed.
        if (intent.action != Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
            launch(context, appDetails(context))
        }
    }

    /**
     * Only these two exceptions become false. Any other exception from startActivity reaches the
     * caller.
     */
    private fun launch(context: Context, intent: Intent): Boolean = try {
        // startActivity from a non-Activity context throws without FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(intent.withTaskFlag(context))
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    /**
     * Adds `FLAG_ACTIVITY_NEW_TASK` when launching from a non-Activity context.
     */
    private fun Intent.withTaskFlag(context: Context): Intent =
        if (context is Activity) this else addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
