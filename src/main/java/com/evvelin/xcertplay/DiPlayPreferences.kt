package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.evvelin.xcertplay.orchestration.MfiTarget
import java.io.File

/** The iPhone chosen for wireless CarPlay. */
object DiPlayPreferences {
    private fun prefs(context: Context) = context.getSharedPreferences("diplay_preferences", Context.MODE_PRIVATE)

    fun savePhone(context: Context, address: String, name: String) {
        prefs(context).edit().putString("phone_address", address).putString("phone_name", name).apply()
    }

    fun phoneAddress(context: Context): String? = prefs(context).getString("phone_address", null)

    fun phoneName(context: Context): String? = prefs(context).getString("phone_name", null)
}

/** Makes sure CarPlay authentication is available before a session starts. */
object DiPlayBootstrap {
    private const val DIRECTORY = "offline-mfi"
    private val FILES = listOf("identity.pk8", "certificate.p7b")

    /**
     * LOCAL needs the offline credential files (installed in no-backup storage or bundled in the
     * assets); the other targets need their authentication chip. Throws when neither is there.
     */
    fun ensure(context: Context, target: MfiTarget) {
        if (target != MfiTarget.LOCAL) {
            MfiCoprocessor.open(target)
            return
        }
        val installed = File(context.noBackupFilesDir, DIRECTORY).let { dir -> FILES.all { File(dir, it).isFile } }
        val bundled = runCatching { context.assets.list(DIRECTORY)?.toSet().orEmpty().containsAll(FILES) }
            .getOrDefault(false)
        check(installed || bundled) { "MFi credential files are missing ($DIRECTORY: ${FILES.joinToString()})" }
    }
}

/** The engine's own start screen; hosts replace it through [CarPlayHostIntegration.homeActivity]. */
class DiPlayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(CarPlayScreen.intent(this))
        finish()
    }
}
