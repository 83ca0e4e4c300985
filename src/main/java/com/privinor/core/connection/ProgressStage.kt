package com.privinor.core.connection

/** What a session is doing. */
enum class ProgressStage {
    WAITING_FOR_PHONE,
    HANDSHAKE,
    JOINING_WIFI,
    STARTING_PROJECTION,
    /**
     * Kept as a stage, so ProblemRecord.stage can hold it.
     */
    PHONE_NOT_ANSWERING
}
