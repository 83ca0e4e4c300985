package com.privinor.app.ui.settings

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState
import com.privinor.app.diagnostics.SystemScreens
import com.privinor.core.settings.AdvancedSetting
import com.privinor.core.settings.AdvancedSettings
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.Control
import com.privinor.core.settings.EngineAccess
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

/** A settings backup is a few kilobytes; anything past this is not one. */
private const val MAX_SMALL_TEXT = 1 shl 20

/** Every advanced setting's current engine value, keyed by setting id (toggles as "true"/"false"). */
internal fun readEngineValues(access: EngineAccess): Map<String, String> {
    access.loadAndroidAuto()
    return AdvancedSettings.all.associate { setting ->
        setting.id to when (val c = setting.control) {
            is Control.Choice -> c.read(access)
            is Control.Toggle -> c.read(access).toString()
        }
    }
}

/** Writes one advanced setting through its control; a toggle takes "true" as on. */
internal fun writeEngineValue(access: EngineAccess, setting: AdvancedSetting, value: String) {
    when (val c = setting.control) {
        is Control.Choice -> c.write(access, value)
        is Control.Toggle -> c.write(access, value == "true")
    }
}

/** The UTF-8 text behind [uri], refused past [MAX_SMALL_TEXT] bytes. */
internal fun readSmallText(context: Context, uri: Uri): String {
    val out = ByteArrayOutputStream()
    (context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            require(out.size() <= MAX_SMALL_TEXT) { "file too large" }
        }
    }
    return out.toString(Charsets.UTF_8.name())
}

/** Writes the backup JSON to [uri]; any failure while reading, exporting or writing returns false. */
internal fun saveBackupFile(
    context: Context,
    brand: CarBrand?,
    access: EngineAccess,
    uri: Uri,
    withPasswords: MutableState<Boolean>,
): Boolean = runCatching {
    val json = SettingsBackup.export(context, brand, readEngineValues(access), withPasswords.value)
    // "wt" truncates an existing file so no stale tail stays.
    context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(json.toByteArray()) }
}.isSuccess

/** System screens for starting at boot and running in the background. */
object SettingsClicks {
    fun goAutostartPermission(context: Context) = SystemScreens.openOverlaySettings(context)

    fun openBatteryOptimizationSettings(context: Context) = SystemScreens.openBatterySettings(context)

    @SuppressLint("BatteryLife")
    fun requestIgnoreBatteryOptimizations(context: Context) {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            openBatteryOptimizationSettings(context)
        }
    }
}
