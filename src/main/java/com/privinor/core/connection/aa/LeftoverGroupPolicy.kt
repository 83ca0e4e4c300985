package com.privinor.core.connection.aa

/**
 * Decides what to do with a leftover Wi-Fi P2P group before a fresh start.
 */
object LeftoverGroupPolicy {
    /**
     * Group names of the form `DIRECT-` + `dp` + 12 lowercase hex chars + `-...`.
     */
    private val CARPLAY_GROUP = Regex("^DIRECT-dp[0-9a-f]{12}-.*")

    /**
     * Decides whether the group is this device's own Android Auto group: we must own it,
     * and its name must match either the kept or the recorded group name.
     */
    fun isAndroidAutoGroup(
        groupName: String?,
        isGroupOwner: Boolean,
        keptName: String?,
        recordedName: String?,
    ): Boolean =
        isGroupOwner &&
            !groupName.isNullOrBlank() &&
            (groupName == keptName || groupName == recordedName)

    /**
     * @param groupName the leftover group's network name, null when none is present
     * @param isGroupOwner whether this device is that group's owner
     * @param keptName the group name currently kept for the engine
     * @param recordedName the group name recorded from an earlier run
     * @param accessoryName the accessory name that ends our own group names
     */
    fun decide(
        groupName: String?,
        isGroupOwner: Boolean,
        keptName: String?,
        recordedName: String?,
        accessoryName: String = "CarLink",
    ): LeftoverGroupAction =
        when {
            // Blank names count as no group, so the checks below only see non-empty names.
            groupName.isNullOrBlank() -> LeftoverGroupAction.NONE

            // Checked first, so a kept or recorded group is never removed, even if its name fits a
            // removal pattern below.
            isAndroidAutoGroup(groupName, isGroupOwner, keptName, recordedName) ->
                LeftoverGroupAction.LEAVE_FOR_ENGINE

            // Order matters: a name like DIRECT-dp0123456789ab-CarLink matches both patterns and
            // is classed here, not as another install.
            isGroupOwner && CARPLAY_GROUP.matches(groupName) -> LeftoverGroupAction.REMOVE_CARPLAY_GROUP

            // Only owned groups are removed; unowned groups reach LEAVE_FOREIGN whatever their
            // name.
            isGroupOwner &&
                groupName.startsWith("DIRECT-") &&
                groupName.endsWith("-$accessoryName") -> LeftoverGroupAction.REMOVE_OTHER_INSTALL

            else -> LeftoverGroupAction.LEAVE_FOREIGN
        }
}
