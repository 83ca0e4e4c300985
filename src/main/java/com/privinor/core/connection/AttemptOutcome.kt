package com.privinor.core.connection

/** The outcome of one connection attempt. */
data class AttemptOutcome(
    val atMillis: Long,
    val ok: Boolean,
    val millis: Long? = null,
    val kind: String? = null,
    val stage: ProgressStage? = null,
) {
    /** True when this attempt failed on the connection path: a stall while joining Wi-Fi or
     *  starting projection, or a failure reason that is path related. */
    val pathFault: Boolean
        get() {
            if (ok) return false
            if (kind == STALL_LINKING || kind == STALL_PICTURE) return true
            // A null or unknown kind makes valueOf throw, which reads as not path related.
            return runCatching { FailureReason.valueOf(kind ?: "") }
                .getOrNull()?.pathRelated ?: false
        }

    companion object {
        /**
         * For example, JOINING_WIFI gives "STALL_JOINING_WIFI" and a null stage gives
         * "STALL_TOTAL".
         */
        fun stallKind(stage: ProgressStage?): String = "STALL_${stage?.name ?: "TOTAL"}"
        val STALL_LINKING = stallKind(ProgressStage.JOINING_WIFI)
        val STALL_PICTURE = stallKind(ProgressStage.STARTING_PROJECTION)
    }
}
