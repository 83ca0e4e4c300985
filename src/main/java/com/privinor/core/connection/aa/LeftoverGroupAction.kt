package com.privinor.core.connection.aa

/**
 * What to do about a Wi-Fi P2P group found in the way of a fresh start.
 */
enum class LeftoverGroupAction {
    /** No group present — nothing to do. */
    NONE,

    /**
     * The group is this device's own Android Auto group (the kept or the recorded one).
     * It belongs to the engine: leave it alone. See [LeftoverGroupPolicy.isAndroidAutoGroup].
     */
    LEAVE_FOR_ENGINE,

    /**
     * We own the group and its name has the `DIRECT-dp{12 hex}-...` form: remove it.
     */
    REMOVE_CARPLAY_GROUP,

    /**
     * We own the group and its name is `DIRECT-...-<accessoryName>`, but it is not
     * the kept or recorded group: remove it.
     */
    REMOVE_OTHER_INSTALL,

    /**
     * A group we do not own or do not recognize by name. Leave it untouched.
     */
    LEAVE_FOREIGN,
}
