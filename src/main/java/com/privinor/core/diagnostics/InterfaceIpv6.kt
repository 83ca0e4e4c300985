package com.privinor.core.diagnostics

import java.io.File

/**
 * Health of a network interface's IPv6 stack, read from the kernel's own records.
 *
 * Two sources, cross-checked:
 *  - disable_ipv6 says what the stack was configured to do;
 *  - if_inet6 says which addresses the interface actually has.
 *
 * Informational only; it produces a one-line description.
 */
object InterfaceIpv6 {
    fun describe(iface: String): String =
        describe(
            iface,
            disableIpv6 = read("/proc/sys/net/ipv6/conf/$iface/disable_ipv6"),
            ifInet6 = read("/proc/net/if_inet6"),
        )

    /** Pure, so it is testable without a kernel. */
    @Suppress("CyclomaticComplexMethod")
    fun describe(iface: String, disableIpv6: String?, ifInet6: String?): String {
        val disabled: String? = disableIpv6?.trim()
        // The sixth field of an if_inet6 row is the interface name. Short rows, such as the empty
        // trailing line, are dropped.
        val rows: List<List<String>>? =
            ifInet6?.lines()?.map { it.trim().split(Regex("\\s+")) }?.filter { it.size >= 6 && it[5] == iface }
        val linkLocal: Int? = rows?.count { it[3] == "20" } // scope 0x20 = link-local

        val verdict: String = when {
            // If disable_ipv6 is "1", the result is IPv4-only even when addresses are listed. A
            // readable if_inet6 with no rows also gives IPv4-only, even if disable_ipv6 is
            // unreadable.
            disabled == "1" || rows != null && rows.isEmpty() -> "IPv4-only"
            disabled == "0" && rows != null -> "has IPv6"
            else -> "unknown"
        }
        return "$iface IPv6: disable_ipv6=" + (disabled ?: "unreadable") +
            " addresses=" + (rows?.size ?: "unreadable") +
            (linkLocal?.let { " (link-local $it)" } ?: "") +
            " -> $verdict"
    }

    /**
     * Any read error, such as a missing interface directory, becomes null and is reported as
     * "unreadable".
     */
    private fun read(path: String): String? = runCatching { File(path).readText() }.getOrNull()
}
