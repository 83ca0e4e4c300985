package com.privinor.core.core

/** Immutable link progress snapshot. */
data class LinkState(
    val stage: LinkStage = LinkStage.IDLE,
    val engine: Engine? = null,
    val transport: Transport? = null,
    val phoneName: String? = null,
    /** Current step of the attempt, out of [stepCount]. */
    val step: Int = 0,
    val stepCount: Int = 0,
    /** Extra guidance for the current attempt; null when there is none. */
    val detail: String? = null,
    /** Why the link failed, if known. */
    val problem: LinkProblem? = null,
    /** Notice overlay; null = no overlay. */
    val notice: LinkNotice? = null,
) {
    /**
     * True for WAITING, CONNECTING and CONNECTED; a FAILED link counts as inactive, like IDLE.
     */
    val isActive: Boolean get() = stage != LinkStage.IDLE && stage != LinkStage.FAILED
    /**
     * Shared all-default snapshot, equal by value to any LinkState().
     */
    companion object { val Idle = LinkState() }
}
