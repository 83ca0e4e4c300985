package com.evtavan.openheadunit.decoder

/**
 * Decides whether a decoder restart should count toward the consecutive-failure budget.
 *
 * A restart counts only when the codec type is pinned and no frame has reached the Surface,
 * neither since the last start nor earlier this session.
 */
object DecoderRestartPolicy {

    /**
     * @param codecTypePinned whether the codec type is an explicit selection.
     * @param renderedSinceLastStart whether a frame reached the Surface since this track started
     *   decoding.
     * @param renderedThisSession whether this codec rendered at least one frame earlier this
     *   session.
     */
    fun countsTowardFailure(
        codecTypePinned: Boolean,
        renderedSinceLastStart: Boolean,
        renderedThisSession: Boolean
    ): Boolean = codecTypePinned && !renderedSinceLastStart && !renderedThisSession
}
