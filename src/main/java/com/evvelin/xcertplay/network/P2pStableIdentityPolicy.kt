package com.evvelin.xcertplay.network

/**
 * Deterministic policy for the stable Wi-Fi Direct identity.
 *
 * A custom network name and passphrase are only used on API 29+. The name is
 * the prefix followed by the ASCII letters and digits of the car name (or a
 * default suffix), kept within the 32-byte limit, and an unusable passphrase is
 * never accepted as the current state.
 */
object P2pStableIdentityPolicy {
    const val MIN_PASSPHRASE_LENGTH = 8
    const val MAX_PASSPHRASE_LENGTH = 63
    const val MAX_NAME_BYTES = 32
    const val NAMED_CREATE_SDK = 29

    const val DEFAULT_SUFFIX = "CarPlay"

    class Choice(
        val identity: P2pIdentity?,
        val outcome: P2pIdentityOutcome,
        val toStore: P2pIdentity?,
        val reason: String,
    )

    fun decide(
        enabled: Boolean,
        sdkInt: Int,
        stored: P2pIdentity?,
        prefix: String,
        carName: String?,
        newPassphrase: () -> String,
    ): Choice {
        if (!enabled) {
            return Choice(identity = null, outcome = P2pIdentityOutcome.OFF, toStore = null, reason = "setting_off")
        }
        if (sdkInt < NAMED_CREATE_SDK) {
            return Choice(identity = null, outcome = P2pIdentityOutcome.SYSTEM, toStore = null, reason = "sdk_below_29")
        }
        val name = networkName(prefix, carName)
        /**
         * A stored identity survives only while the car name still yields the same name. Renaming
         * the car forces a new passphrase.
         */
        if (stored != null && stored.ssid == name && isValidPassphrase(stored.passphrase)) {
            return Choice(identity = stored, outcome = P2pIdentityOutcome.KEPT, toStore = null, reason = "stored")
        }
        val fresh = P2pIdentity(ssid = name, passphrase = newPassphrase())
        /**
         * Throws rather than returning a passphrase that could never be applied.
         */
        if (!isValidPassphrase(fresh.passphrase)) {
            throw IllegalArgumentException("Generated Wi-Fi Direct passphrase is not usable")
        }
        /**
         * Order matters: by this point a stored identity with a usable passphrase must have had a
         * different name.
         */
        val reason = when {
            stored == null -> "first_use"
            !isValidPassphrase(stored.passphrase) -> "stored_unusable"
            else -> "name_changed"
        }
        return Choice(identity = fresh, outcome = P2pIdentityOutcome.NEW, toStore = fresh, reason = reason)
    }

    fun networkName(prefix: String, carName: String?): String {
        // The budget is counted in UTF-8 bytes of the prefix. The suffix is ASCII only, so each
        // kept character is one byte. For example, a 4-byte prefix leaves 28 characters.
        val budget = MAX_NAME_BYTES - prefix.toByteArray(Charsets.UTF_8).size
        require(budget > 0) { "Wi-Fi Direct name prefix is too long" }
        // The car name "Mé Car 2" becomes "MCar2" because the non-ASCII letter and spaces are
        // dropped.
        val suffix = carName.orEmpty().filter { it.code < 128 && it.isLetterOrDigit() }.take(budget)
        return prefix + suffix.ifEmpty { DEFAULT_SUFFIX.take(budget) }
    }

    /**
     * True if [ssid] is of the form `[prefix][1..budget alnum ASCII]`
     * where `budget = 32 - prefix.utf8.length`. This is the exact
     * namespace the stable identity can produce — same prefix and
     * alnum-only suffix within the budget.
     */
    fun isNamespaceName(ssid: String, prefix: String): Boolean {
        if (!ssid.startsWith(prefix)) return false
        val suffix = ssid.removePrefix(prefix)
        val budget = MAX_NAME_BYTES - prefix.toByteArray(Charsets.UTF_8).size
        // Comparing the character length to a byte budget only holds because non-ASCII suffixes
        // are rejected on the next line.
        if (suffix.isEmpty() || suffix.length > budget) return false
        return suffix.all { it.code < 128 && it.isLetterOrDigit() }
    }

    /**
     * Allows 8 to 63 printable ASCII characters; spaces and control characters are rejected.
     */
    fun isValidPassphrase(passphrase: String): Boolean =
        passphrase.length in MIN_PASSPHRASE_LENGTH..MAX_PASSPHRASE_LENGTH &&
            passphrase.all { it in '!'..'~' }

    /**
     * True only when the live group is owned by this device and carries exactly
     * the name and passphrase of [identity], on a known frequency that [fits]
     * accepts.
     */
    fun readsLiveGroup(
        identity: P2pIdentity?,
        isGroupOwner: Boolean,
        liveName: String?,
        livePassphrase: String?,
        liveFrequencyMHz: Int,
        fits: (Int) -> Boolean,
    ): Boolean =
        identity != null && isGroupOwner && liveName == identity.ssid &&
            livePassphrase == identity.passphrase && liveFrequencyMHz > 0 &&
            fits(liveFrequencyMHz)

    /**
     * True when the first request of a future attempt can recreate a group on
     * [frequencyMHz]: an exact frequency must match, a band must contain it,
     * and any other request accepts it.
     */
    fun fitsFirstRequest(first: P2pCreationRequest, frequencyMHz: Int): Boolean =
        first.frequencyMHz?.let { it == frequencyMHz }
            ?: when (first.mode) {
                // Band checks apply only when no exact frequency was requested.
                P2pCreationMode.BAND_5_GHZ -> WifiP2pBand.FIVE_GHZ.contains(frequencyMHz)
                P2pCreationMode.BAND_2_GHZ -> WifiP2pBand.TWO_GHZ.contains(frequencyMHz)
                else -> true
            }

}
