package com.evvelin.xcertplay

internal class WiredReturnWatch {

    private var left = false

    // True once the device is listed again after having been unlisted.
    fun back(listed: Boolean): Boolean {
        // Latches: a device listed from the first poll never counts as back.
        if (!listed) left = true
        return left && listed
    }

    companion object {
        const val POLL_MILLIS = 100L
    }
}
