package com.privinor.core.core

/** Notice shown over a link, with an optional recovery and reason. */
data class LinkNotice(
    val kind: LinkNoticeKind,
    val recovery: LinkRecovery? = null,
    val reason: LinkProblem? = null,
)
