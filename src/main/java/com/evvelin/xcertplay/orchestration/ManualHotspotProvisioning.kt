package com.evvelin.xcertplay.orchestration

import java.security.SecureRandom
import java.util.Random

/** Generates an SSID and passphrase for a manually configured hotspot. */
object ManualHotspotProvisioning {
    data class Generated(val ssid: String, val passphrase: String)

    /**
     * Tests can pass a seeded Random. Example SSID "DiPlay-K7QM" is 11 characters, drawn from 31
     * symbols; the passphrase is 16 characters from 55.
     */
    fun generate(random: Random = SecureRandom()): Generated = Generated(
        ssid = SSID_PREFIX + string(random, SSID_ALPHABET, SSID_SUFFIX_LENGTH),
        passphrase = string(random, PASSPHRASE_ALPHABET, PASSPHRASE_LENGTH),
    )

    private fun string(random: Random, alphabet: String, length: Int): String =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    private const val SSID_PREFIX = "DiPlay-"
    private const val SSID_SUFFIX_LENGTH = 4

    // Both alphabets leave out look-alike characters such as I, l, O, 0 and 1.
    private const val SSID_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private const val PASSPHRASE_ALPHABET =
        "abcdefghijkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private const val PASSPHRASE_LENGTH = 16
}
