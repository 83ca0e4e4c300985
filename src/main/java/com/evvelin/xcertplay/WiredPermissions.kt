/*
 * Lists wired-use runtime permissions: local network access on SDK 37 and up.
 */
package com.evvelin.xcertplay

internal object WiredPermissions {
    fun required(sdkInt: Int): List<String> =
        if (sdkInt >= 37) listOf("android.permission.ACCESS_LOCAL_NETWORK") else emptyList()
}
