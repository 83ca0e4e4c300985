package com.privinor.core.connection

/**
 * Decides which phone to connect to.
 *
 * Only phones whose kind has an engine are considered, once per address.
 * Rules: ask when there are **two or more phones present**; with one phone
 * present, take it; with none present, fall back to the **phone the app last
 * connected to**. Missing phones never trigger the picker.
 */
object PhoneChoice {

    sealed interface Decision {
        /** More than one phone is present — show the picker. */
        data class Ask(val phones: List<PhoneOption>) : Decision
        /** Connect straight to [phone]. */
        data class Start(val phone: PhoneOption) : Decision
        /** Nothing to connect to. */
        data object Nothing : Decision
    }

    fun decide(options: List<PhoneOption>, lastPhone: String?): Decision {
        val connectable = options
            .filter { it.kind.engine != null }
            .distinctBy { it.address.uppercase() }
        val present = connectable.filter { it.present }

        return when {
            // Only present phones are offered, so absent ones never reach the picker.
            present.size > 1 -> Decision.Ask(present)
            present.isNotEmpty() -> {
                Decision.Start(decideLast(lastPhone, present) ?: present.first())
            }
            else -> decideLast(lastPhone, connectable)?.let { Decision.Start(it) } ?: Decision.Nothing
        }
    }

    /** The phone in [of] whose address matches the last one used, if any. */
    private fun decideLast(lastPhone: String?, of: List<PhoneOption>): PhoneOption? =
        of.firstOrNull { it.address.equals(lastPhone, ignoreCase = true) }
}
