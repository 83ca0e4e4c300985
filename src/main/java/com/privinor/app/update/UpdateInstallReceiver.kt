/*
 * Turns package-installer status broadcasts into InstallStatus values and hands each to
 * Updates.get(context).onInstallStatus. Broadcasts with any other action are dropped. A
 * pending-user-action status starts the confirmation activity the platform supplied and reports
 * WaitingForUser, or reports Failure when that intent is absent or starting it throws. Success and
 * aborted map one to one, and every other code becomes Failure with the platform's message.
 */
package com.privinor.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Receives the package installer's session status and forwards it to
 * [Updates].
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return

        // A missing status extra reads as STATUS_FAILURE, which falls through to the generic
        // Failure branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(TAG, "install status $status ${message.orEmpty()}")

        val result = when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Android pauses the install until the user confirms;
                // launch the confirmation screen it supplied.
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    // The typed overload exists from API 33; older releases need the deprecated
                    // untyped call.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }

                if (confirm == null) {
                    InstallStatus.Failure(message)
                } else {
                    // runCatching keeps a launch exception inside onReceive and reports it as
                    // Failure carrying that exception's message.
                    val error = runCatching {
                        // NEW_TASK makes this a valid startActivity from
                        // a BroadcastReceiver, which otherwise has no
                        // activity context to launch from.
                        context.startActivity(
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }.exceptionOrNull()
                    if (error == null) {
                        InstallStatus.WaitingForUser
                    } else {
                        InstallStatus.Failure(error.message)
                    }
                }
            }

            PackageInstaller.STATUS_SUCCESS -> InstallStatus.Success
            PackageInstaller.STATUS_FAILURE_ABORTED -> InstallStatus.Aborted
            else -> InstallStatus.Failure(message)
        }

        Updates.get(context).onInstallStatus(result)
    }

    companion object {
        const val ACTION = "com.privinor.app.update.INSTALL_STATUS"
        private const val TAG = "CarLink-Update"
    }
}
