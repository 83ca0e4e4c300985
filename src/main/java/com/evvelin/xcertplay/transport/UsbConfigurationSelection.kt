/*
 * Selects a USB configuration through caller-supplied callbacks, escalating from a plain set to
 * detaching interfaces, reopening and setting once more. select returns an Outcome report only
 * when the first set fails or the target was already active; Outcome turns that report into a
 * one-line diagnostic.
 */
package com.evvelin.xcertplay.transport

object UsbConfigurationSelection {
    fun select(
        target: Int,
        interfaceIds: List<Int>,
        setConfiguration: () -> Boolean,
        activeConfiguration: () -> Int?,
        detach: (Int) -> Boolean,
        reopen: () -> Unit
    ): Outcome? {
        // A read that throws counts as unknown, so the first set attempt still runs.
        val before = try {
            activeConfiguration()
        } catch (e: RuntimeException) {
            null
        }
        if (before == target) {
            return Outcome(target, true, before, before, emptyList(), alreadyActive = true)
        }

        // A direct selection that succeeds needs no report
        if (setConfiguration()) return null
        val afterFailure = activeConfiguration()
        if (afterFailure == target) {
            return Outcome(target, false, afterFailure, afterFailure, emptyList())
        }

        // Ids are tried once each in ascending order, and only those that detach are kept, e.g.
        // [3,1,3] tries 1 then 3.
        val detached = interfaceIds.distinct().sorted().filter(detach)
        if (detached.isNotEmpty()) reopen()
        val selected = setConfiguration()
        return Outcome(target, selected, afterFailure, activeConfiguration(), detached)
    }

    data class Outcome(
        val target: Int,
        val selected: Boolean,
        val before: Int?,
        val after: Int?,
        val detached: List<Int>,
        val alreadyActive: Boolean = false
    ) {
        /**
         * Is false when the final configuration is unknown, since after is then null.
         */
        val wrongConfiguration: Boolean
            get() = !selected && after != null && after != target

        fun diagnostic(): String {
            val active = if (alreadyActive) " action=already-active" else ""
            return "USB configuration select target=$target ok=$selected before=${before ?: "unknown"} " +
                "detached=${detached.joinToString(",").ifEmpty { "none" }} after=${after ?: "unknown"}$active"
        }
    }
}
