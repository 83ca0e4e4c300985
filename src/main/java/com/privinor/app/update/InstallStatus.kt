/*
 * Install outcome: success, aborted, awaiting the user, or failure with a nullable message.
 */
package com.privinor.app.update

sealed interface InstallStatus {
    data object Success : InstallStatus
    data object Aborted : InstallStatus
    data object WaitingForUser : InstallStatus
    data class Failure(val message: String?) : InstallStatus
}
