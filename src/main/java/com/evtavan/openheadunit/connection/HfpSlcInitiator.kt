package com.evtavan.openheadunit.connection

/**
 * The hands-free side of the HFP service level connection: AT+BRSF, AT+CIND=?, AT+CIND?,
 * AT+CMER, each sent after the phone's OK to the one before. AT commands the phone sends are
 * answered with OK.
 */
object HfpSlcInitiator {
    enum class Stage { IDLE, BRSF, CIND_TEST, CIND_READ, CMER, ESTABLISHED }

    /** [writes] go out in order; [establishedNow] is true on the step that completes the SLC. */
    class Step(val stage: Stage, val writes: List<String>, val establishedNow: Boolean = false)

    /** Hands-free features: call waiting, CLI, voice recognition, remote volume. */
    private const val HF_FEATURES = 0x1E

    private val NEXT = mapOf(
        Stage.BRSF to (Stage.CIND_TEST to "AT+CIND=?"),
        Stage.CIND_TEST to (Stage.CIND_READ to "AT+CIND?"),
        Stage.CIND_READ to (Stage.CMER to "AT+CMER=3,0,0,1"),
    )

    fun command(at: String): String = "$at\r"

    fun open(): Step = Step(Stage.BRSF, listOf(command("AT+BRSF=$HF_FEATURES")))

    fun onReceived(stage: Stage, chunk: String): Step {
        val lines = HfpAtResponder.split(chunk)
        // The phone's own commands get a plain OK.
        val answers = lines.filter { it.startsWith("AT", ignoreCase = true) }.map { "\r\nOK\r\n" }
        if ("OK" !in lines) return Step(stage, answers)
        if (stage == Stage.CMER) return Step(Stage.ESTABLISHED, answers, establishedNow = true)
        val next = NEXT[stage] ?: return Step(stage, answers)
        return Step(next.first, answers + command(next.second))
    }
}

object HfpAtResponder {
    /** The non-empty lines of an AT chunk. */
    fun split(chunk: String): List<String> = chunk.split('\r', '\n').map { it.trim() }.filter { it.isNotEmpty() }
}

object HfpServiceRecordPolicy {
    /** Why the stand-in HFP link did not come up, or null when it did. */
    fun standInRefusalReason(initiate: Boolean, stage: HfpSlcInitiator.Stage): String? = when {
        stage == HfpSlcInitiator.Stage.ESTABLISHED -> null
        initiate -> "the phone stopped answering at $stage"
        stage == HfpSlcInitiator.Stage.IDLE -> "the phone never opened the hands-free link"
        else -> "the link ended at $stage"
    }
}
