package com.privinor.app.update

/** The release signing certificate pinned for the release package. */
object ReleaseKey {
    /** SHA-256 of the release certificate as keytool prints it. */
    private const val PINNED =
        "03:74:68:CA:5B:EB:70:EA:5F:68:54:33:29:B0:33:68:24:7D:FB:39:3D:3F:62:6A:6B:47:2D:10:E5:65:7D:21"

    /** [PINNED] in the form signer sets carry: lower-case hex without separators. */
    val normalized: String = normalize(PINNED)

    /** Colon-delimited or plain hex, any case, to lower-case hex without separators. */
    fun normalize(fingerprint: String): String = fingerprint.trim().replace(":", "").lowercase()
}
