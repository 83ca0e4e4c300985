package com.privinor.app.ui.settings

import androidx.compose.runtime.MutableState

/** Fills the Wi-Fi password from the saved store for [suggestion], when there is one. */
internal suspend fun applySavedPassword(
    savedPassword: suspend (String) -> String?,
    suggestion: String,
    password: MutableState<String>,
) {
    // A null lookup keeps whatever password is already in the field.
    savedPassword(suggestion)?.let { password.value = it }
}
