package com.evvelin.xcertplay.orchestration

/**
 * Car-side host that drives the video half of a session.
 */
interface CarPlayVideoListener {
    /** The phone asked for the video UI. Host the video surface. */
    fun onVideoUiRequested()

    /** A message for the video stream [streamId]. */
    fun onVideoMessage(streamId: Long, message: Map<String, Any>)

    /** The iPhone stopped the video stream. Tear down the surface. */
    fun onVideoSessionEnded()

    /** Whether video may play in this car has changed. */
    fun onVideoAllowedChanged(allowed: Boolean)

    /**
     * The current transmission position: `true` when parked, `false` when not.
     * `null` means we cannot confirm it is parked; video stays off until a
     * confirmed `true`.
     */
    fun readParked(): Boolean?

    /** The transmission position has been read; `null` means it was unreadable. */
    fun onGearObserved(parked: Boolean?) {}

    /** Why [readParked] is not trustworthy, or null if it is. Logged alongside an
     *  unreadable transmission position. */
    fun gearUnreadableReason(): String? = null
}
