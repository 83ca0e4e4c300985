package com.privinor.core.connection

/**
    A non-blocking signal: its [kind], the [stage] it relates to (if any),
    the text to show, and the recovery [action] it offers, or null when it
    only informs.
*/
data class Notice(
    val kind: Kind,
    val stage: ProgressStage?,
    val message: String,
    val action: RecoveryAction? = null,
) {
    /**
     * Any kind may carry a recovery action or none; the kind alone does not decide it.
     */
    enum class Kind {
        /** The phone has stopped answering. */
        PHONE_NOT_ANSWERING,

        /** A stage is taking longer than expected but is still running. */
        SLOW,

        /** Recovery is in progress. */
        RECOVERING,
    }
}
