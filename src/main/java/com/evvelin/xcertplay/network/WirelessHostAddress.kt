package com.evvelin.xcertplay.network

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Selects the host address; a selected IPv6 address is scoped to the given
 * Wi-Fi interface when its index is known.
 */
internal fun wirelessHostAddress(
    addresses: List<InetAddress>,
    interfaceIndex: Int,
): InetAddress? {
    val address = HotspotAddressPolicy.select(addresses)
        ?: return null
    // An index of 0 or less is treated as unknown, and the address is returned unscoped.
    return if (address is Inet6Address && interfaceIndex > 0) {
        // Rebuilds the address with the interface as scope id so a link-local destination is
        // reached on that Wi-Fi interface.
        Inet6Address.getByAddress(null, address.address, interfaceIndex)
    } else {
        address
    }
}

/** The first routable IPv4 address plus, when scoped, the first IPv6 link-local address. */
internal fun existingWifiHostAddresses(
    addresses: List<InetAddress>,
    interfaceIndex: Int,
): List<InetAddress> {
    val ipv4 = addresses.firstOrNull {
        it is Inet4Address &&
            !it.isLoopbackAddress &&
            !it.isLinkLocalAddress &&
            !it.isAnyLocalAddress &&
            !it.isMulticastAddress
    }
    // An unscoped link-local IPv6 address is omitted entirely rather than returned without its
    // interface.
    val linkLocalIpv6 = if (interfaceIndex > 0) {
        addresses.filterIsInstance<Inet6Address>()
            .firstOrNull { it.isLinkLocalAddress }
            ?.let { Inet6Address.getByAddress(null, it.address, interfaceIndex) }
    } else {
        null
    }
    return listOfNotNull(ipv4, linkLocalIpv6)
}
