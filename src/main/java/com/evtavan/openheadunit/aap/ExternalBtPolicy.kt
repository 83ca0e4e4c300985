package com.evtavan.openheadunit.aap

/**
 * Detection of an external Bluetooth module.
 *
 * Detection: either the module's serial device node is present, or a known BT-type property
 * reports "extra" ([PROPERTY_KEYS]).
 *
 * Both checks are injected as probes, which keeps [detect] a pure, JVM-testable function.
 */
object ExternalBtPolicy {

    /** Serial device nodes the external module exposes; mere existence is the signal. */
    private val DEVICE_NODES = listOf("/dev/rf_serial", "/dev/zj_bt_serial")

    /** BT-type system properties; an "extra" value means an external module. */
    private val PROPERTY_KEYS = listOf(
        "rw.zlink.bt.type",
        "rw.zj.bt.type"
    )

    private const val EXTERNAL_VALUE = "extra"

    /**
     * Returns a short human-readable reason when an external BT module is present, or null otherwise.
     *
     * @param nodeExists true when a serial device node path exists.
     * @param property reads a system property by key, returning its value or null when unset.
     */
    fun detect(nodeExists: (String) -> Boolean, property: (String) -> String?): String? {
        // Nodes are checked before properties, so when both signals exist the reason names the
        // node.
        for (node in DEVICE_NODES) {
            if (nodeExists(node)) return "$node exists"
        }
        for (key in PROPERTY_KEYS) {
            // An unset property becomes "", which never matches.
            val value = property(key)?.trim().orEmpty()
            // The trimmed value is echoed with its own case, e.g. "rw.zj.bt.type=EXTRA".
            if (value.equals(EXTERNAL_VALUE, ignoreCase = true)) return "$key=$value"
        }
        return null
    }

    fun isExternal(nodeExists: (String) -> Boolean, property: (String) -> String?): Boolean =
        detect(nodeExists, property) != null
}
