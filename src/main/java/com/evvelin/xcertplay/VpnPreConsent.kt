package com.evvelin.xcertplay

import android.content.Context
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.host.R

/**
 * Pre-approving the VPN consent prompt over the local ADB connection, by
 * allowing `ACTIVATE_VPN` for this package through `appops`.
 */
object VpnPreConsent {

    /**
     * Connects with [adb], closes it afterwards, and returns the access it reached.
     */
    fun grant(
        context: Context,
        adb: LocalAdb = LocalAdb(AdbKeys.load(context)),
    ): LocalAdb.Access {
        var result: LocalAdb.Access
        adb.use {
            result = it.connect(false)
            if (result == LocalAdb.Access.READY) {
                it.shell("appops set ${context.packageName} ACTIVATE_VPN allow")
            }
        }
        return result
    }

    /**
     * The text to show for a grant that did not happen.
     */
    fun stage(access: LocalAdb.Access): Int = when (access) {
        LocalAdb.Access.READY -> R.string.vpn_authorization_adb_did_not_allow
        LocalAdb.Access.NOT_APPROVED -> R.string.vpn_authorization_adb_not_approved
        LocalAdb.Access.UNREACHABLE, LocalAdb.Access.UNSUPPORTED -> R.string.vpn_authorization_adb_unusable
    }
}
