package com.privinor.core.detect

import com.privinor.core.diagnostics.LogMasking

/**
 * Everything the probe knows, in one place: the log line and the shareable report
 * read the same object.
 */
data class StereoBluetoothReport(
    val classification: StereoBluetooth,
    val signals: List<StereoBluetoothSignal>,

    /** The `DiAuto` evidence line when one was found, else null. Reported, never used as a signal. */
    val diAutoEvidence: String?,

    /** Raw property values by key; null when the property is unset. */
    val properties: Map<String, String?>,
    val nodes: Map<String, Boolean>,
    val daemonPort: PortState,
    val packages: List<InstalledApp>,
    val adapter: AdapterFacts,

    /** Null when the bonded devices were unreadable, so "unknown" is never shown as "0". */
    val bondedCount: Int?,
    val knownPhones: List<KnownPhoneBond>,
    val hardware: String? = null,
    val tookMillis: Long = 0L,

    /** False when this report was built from partial inputs. */
    val complete: Boolean = true,

    /** State of the zj Bluetooth socket node. */
    val zjSocket: PortState = PortState.NOT_CHECKED,
) {
    /**
     * True when [classification] could still change on a later run: some signal was
     * observed, and either the verdict is [StereoBluetooth.EXTERNAL_UNKNOWN], the signals
     * alone classify as unknown, or the adapter is not known to be enabled.
     */
    val provisional: Boolean
        get() =
            signals.isNotEmpty() &&
                (
                    classification == StereoBluetooth.EXTERNAL_UNKNOWN ||
                        ExternalBluetoothProbe.classify(signals, adapter, emptyList(), zjSocket) == StereoBluetooth.EXTERNAL_UNKNOWN ||
                        adapter.enabled != true
                )

    /**
     * The support report: every fact behind the verdict, printed whether or not it
     * supports it, masked before it is returned.
     */
    fun format(): String {
        val report =
            buildString {
                appendLine("External Bluetooth probe: classification=$classification complete=$complete took=${tookMillis}ms")
                appendLine("  signals=${signals.joinToString(",").ifEmpty { "none" }}")
                appendLine("  diauto.evidence=${diAutoEvidence ?: "none"}")
                // The hardware line is left out entirely when unknown.
                hardware?.let { appendLine("  hardware=$it") }
                // Unset properties print "<unset>" instead of being dropped, so every queried key
                // stays visible.
                properties.forEach { (key, value) -> appendLine("  prop $key=${value ?: "<unset>"}") }
                nodes.forEach { (path, exists) -> appendLine("  node $path=${if (exists) "exists" else "absent"}") }
                appendLine("  port 127.0.0.1:3152=$daemonPort")
                appendLine("  socket /dev/socket/zj_bt_socket=$zjSocket")
                // An incomplete report never gathered packages, so it prints "not checked" rather
                // than an empty list's "none".
                appendLine(
                    "  packages=${
                        if (!complete) {
                            "not checked"
                        } else {
                            packages.joinToString(", ") { "${it.packageName} ${it.versionName ?: "?"} (${it.versionCode})" }
                                .ifEmpty { "none" }
                        }
                    }",
                )
                appendLine(
                    "  adapter present=${adapter.present} enabled=${adapter.enabled ?: "unknown"} " +
                        "realAddress=${adapter.addressReal ?: "unknown"}",
                )
                // Null prints "unreadable", keeping an unread bond list distinct from zero bonds.
                appendLine("  bonded=${bondedCount ?: "unreadable"}")
                // Phones are labelled only by position and kind. This uses append, so the report
                // ends without a trailing newline.
                append(
                    "  knownPhones=${
                        knownPhones.mapIndexed { i, p ->
                            "phone${i + 1}(${p.kind ?: "UNKNOWN"}) bondedToAndroid=${p.bondedToAndroid ?: "unknown"}"
                        }.joinToString(", ").ifEmpty { "none" }
                    }",
                )
            }
        // Masking runs over the finished text, so every value below, including property values and
        // package names, passes through it before this method returns.
        return LogMasking.mask(report)
    }
}
