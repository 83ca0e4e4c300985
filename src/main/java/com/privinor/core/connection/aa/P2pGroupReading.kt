package com.privinor.core.connection.aa

/**
 * A read of the current Wi-Fi P2P group, kept distinct from "there is no group".
 */
data class P2pGroupReading(
    val known: Boolean,
    val name: String? = null,
    val isOwner: Boolean = false,
) {
    /**
     * NONE and UNKNOWN differ only in known; both have a null name and isOwner false.
     */
    companion object {
        /** The read completed and there is no group. */
        val NONE = P2pGroupReading(known = true)

        /** The read did not answer. The group is unknown — never assume it is gone. */
        val UNKNOWN = P2pGroupReading(known = false)
    }
}
