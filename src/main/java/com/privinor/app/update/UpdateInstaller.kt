package com.privinor.app.update

import java.io.File

/** Hands a verified APK to the platform's installer. */
interface UpdateInstaller {
    /**
     * Whether an install may be started at present.
     */
    fun canInstall(): Boolean
    fun install(file: File)
    fun openInstallPermissionSettings()
}
