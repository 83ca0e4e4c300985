package com.evvelin.xcertplay.network

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Keeps IPv4-only hotspot paths to IPv4 addresses, and drops IPv6 link-local
 * endpoint addresses whenever an IPv4 address is available.
 */
internal object WirelessAddressFamilyPlan {
    data class Choice(
        val preferredFamily: String?,
        val guessed: Boolean,
    )

    /** Manual and Local Only hotspots are served over IPv4 only. */
    fun ipv4Only(backend: WirelessHotspotBackend): Boolean =
        backend == WirelessHotspotBackend.MANUAL_HOTSPOT ||
            backend == WirelessHotspotBackend.LOCAL_ONLY_HOTSPOT

    /** Drops non-IPv4 addresses for IPv4-only backends. */
    fun usable(
        backend: WirelessHotspotBackend,
        addresses: List<InetAddress>,
    ): List<InetAddress> = if (ipv4Only(backend)) addresses.filterIsInstance<Inet4Address>() else addresses

    fun forPath(info: WirelessHotspotInfo): WirelessHotspotInfo {
        if (!ipv4Only(info.backend)) return info
        val usable = usable(info.backend, info.hostAddresses)
        // Keeps the reported host address when it is already IPv4, otherwise falls back to the
        // first IPv4 entry; null if there is none.
        val primary = info.hostAddress as? Inet4Address ?: usable.firstOrNull()
        return WirelessHotspotInfo(
            info.ssid,
            info.passphrase,
            info.security,
            info.channel,
            info.frequencyMHz,
            info.bssid,
            info.interfaceName,
            primary,
            info.bandLabel,
            info.backend,
            usable,
            info.accessPointBssid,
            info.identityDetail,
        )
    }

    /**
     * Prefer the family that worked for this exact pairing. Otherwise, when
     * enabled, guess IPv6 for Wi-Fi P2P on new enough SDKs; the guess is the
     * only choice that gets the short first-TCP timeout.
     */
    fun choose(
        backend: WirelessHotspotBackend,
        remembered: String?,
        sdkInt: Int,
    ): Choice = when {
        // IPv4-only backends are checked first so a remembered IPv6 family can never override
        // them.
        ipv4Only(backend) -> Choice("IPv4", guessed = false)
        remembered != null -> Choice(remembered, guessed = false)
        ipv6Guess &&
            backend == WirelessHotspotBackend.WIFI_P2P &&
            sdkInt >= MIN_IPV6_GUESS_SDK -> Choice("IPv6", guessed = true)
        else -> Choice(null, guessed = false)
    }

    fun firstTcpTimeoutMillis(
        choice: Choice,
        publishedFamily: String,
    ): Long = if (choice.guessed && choice.preferredFamily == publishedFamily) {
        // Only a matching guess gets 10 s; every other case, including a guess for the other
        // family, waits 30 s.
        GUESS_FIRST_TCP_MILLIS
    } else {
        30_000L
    }

    fun endpointAddresses(
        published: InetAddress,
        all: List<InetAddress>,
    ): List<InetAddress> {
        // The published address always leads the list and appears only once, even if [all] repeats
        // it.
        val remaining = all.filterNot { it == published }
        val hasIpv4 = published is Inet4Address || remaining.any { it is Inet4Address }
        // IPv6 link-local entries are dropped only when some IPv4 address exists; with none, they
        // stay as the only fallback.
        val usable = remaining.filterNot { hasIpv4 && it is Inet6Address && it.isLinkLocalAddress }
        return listOf(published) + usable
    }

    fun familyToRemember(
        choice: Choice,
        publishedFamily: String,
        acceptedFamily: String?,
    ): String? = publishedFamily.takeIf {
        // Remembers a family only when the guess named the published family and that same family
        // was accepted; otherwise null.
        choice.guessed &&
            choice.preferredFamily == it &&
            acceptedFamily == publishedFamily
    }

    const val MIN_IPV6_GUESS_SDK = 33

    const val GUESS_ADDRESS_WAIT_MILLIS = 1_000L
    const val GUESS_FIRST_TCP_MILLIS = 10_000L

    /**
     * Volatile because it can be toggled on one thread and read by [choose] on another.
     */
    @Volatile
    @JvmStatic
    var ipv6Guess: Boolean = false
}
