/*
 * Builds one UpdateController per process and wires its release source, verifier key and install
 * gate from the package name and a signing check. get() uses double-checked locking on a volatile
 * field, so concurrent first calls create at most one controller, always from the application
 * context. isSupported() compares the install's signer set with the key expected for its package,
 * and create() passes that result on as supported. Installs are held back by awaitSessionQuiet,
 * which suspends until the connection state and pending switch together count as quiet.
 */
package com.privinor.app.update

import android.content.Context
import android.util.Log
import com.privinor.app.BuildConfig
import com.privinor.app.ui.UiPreferences
import com.privinor.core.connection.Connection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Process-wide access to the single [UpdateController].
 *
 * Auto-update only runs when the app carries the expected signing key for its
 * package; debug builds and other signers are reported as unsupported.
 */
object Updates {

    private const val TAG = "CarLink-Update"
    const val RELEASE_PACKAGE = "com.privinor.app"

    /**
     * Volatile so a thread reading outside the lock sees a fully published controller.
     */
    @Volatile
    private var instance: UpdateController? = null

    fun get(context: Context): UpdateController =
        instance ?: synchronized(this) {
            // Re-read under the lock, so a thread that lost the race returns the existing
            // controller instead of building a second one.
            instance ?: create(context.applicationContext).also { instance = it }
        }

    /**
     * The hard gate: this build may check for and install updates only when it is
     * signed with the expected key for its package.
     */
    fun isSupported(context: Context): Boolean {
        // Only two package names have an expected key; any other package, and a debug build of the
        // release package, returns false before any signer is read.
        val expected = when (context.packageName) {
            "com.privinor.app.hudtest" -> "d78ab43b5c4d3ca8116ee1c9d965595f549ffbe0c386aee061b162e5f020f987"
            RELEASE_PACKAGE ->
                if (!BuildConfig.DEBUG) ReleaseKey.normalized else return false
            else -> return false
        }
        // Exact match: the signer set must be exactly the expected key.
        return AndroidApkInspector.ownSigners(context) == setOf(expected)
    }

    private fun create(app: Context): UpdateController {
        // A version name that fails to parse falls back to 0.0.0, so the controller still starts.
        val version = AppVersion.parseVersionName("1.0.54-j8")
            ?: AppVersion(0, 0, 0) // unparseable version name
        val http = UrlConnectionHttp("CarLink/1.0.54-j8 (Android)")
        // The hudtest package gets J8ReleaseSource and the same pinned literal isSupported
        // expects; every other package gets GitHubReleaseSource and ReleaseKey.normalized.
        val hud = app.packageName == "com.privinor.app.hudtest"
        val supported = isSupported(app)
        UiPreferences(app).let { prefs ->
            Log.i(TAG, "updater: version $version, ${if (supported) "updates on" else
                "updates off (not the signed release build)"}")
            return UpdateController(
                scope = MainScope(),
                io = Dispatchers.IO,
                source = if (hud) {
                    J8ReleaseSource(http = http, current = version)
                } else {
                    // testVersions is a lambda, so each call reads the preference's current value,
                    // not the value at construction.
                    GitHubReleaseSource(
                        http = http,
                        current = version,
                        testVersions = { prefs.testVersions },
                    )
                },
                http = http,
                verifier = UpdateVerifier(
                    digest = JavaSha256,
                    inspector = AndroidApkInspector(app),
                    packageName = app.packageName,
                    installedVersionCode = 10054L,
                    pinnedSha256 =
                        if (hud) "d78ab43b5c4d3ca8116ee1c9d965595f549ffbe0c386aee061b162e5f020f987"
                        else ReleaseKey.normalized,
                ),
                installer = PackageInstallerUpdater(app),
                prefs = prefs,
                current = version,
                supported = supported,
                downloadDir = File(app.cacheDir, "updates"),
                log = { Log.i(TAG, it) },
                awaitSessionQuiet = {
                    val connection = Connection.get(app)
                    combine(connection.state, connection.pendingSwitch) { state, pending ->
                        UpdatePolicy.sessionQuiet(state, pending)
                    }
                        .first {
                            // first returns on the first true value; each false emission before it
                            // logs this line, so it can repeat while the session stays busy.
                            if (!it) Log.i(TAG, "update ready; installing once the session ends")
                            it
                        }
                },
            )
        }
    }
}
