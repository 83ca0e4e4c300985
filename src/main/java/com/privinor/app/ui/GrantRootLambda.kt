package com.privinor.app.ui

import com.privinor.app.ui.setup.SetupPermissions
import com.privinor.core.settings.RootMode

// Grants the runtime permissions through root, if root is available.
internal class GrantRootLambda(private val model: CarLinkViewModel) {
    /**
     * Short-circuits, so without root grant is never called and the result is false.
     */
    suspend fun run(): Boolean =
        RootMode.available() &&
            RootMode.grant(model.app, SetupPermissions.runtimePermissions())
}
