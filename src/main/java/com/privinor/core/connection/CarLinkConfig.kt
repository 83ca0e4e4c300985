package com.privinor.core.connection

import android.content.Context
import android.view.View

/** What the host supplies at init. */
class CarLinkConfig(
    /** The accessory name to present. */
    val accessoryName: String,
    /** Callbacks into the host app. */
    val host: CarLinkHost,
    /** Builds the view shown while waiting for the connection, if any. */
    val waitingView: ((Context) -> View)? = null,
)
