/*
 * Holds the encoded HUD payload bytes together with the arrival text built into them.
 */
package com.evvelin.xcertplay.hud

internal class BydHudOutgoing(
    val payload: ByteArray,
    val arrival: String?,
)
