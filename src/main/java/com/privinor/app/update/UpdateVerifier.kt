package com.privinor.app.update

import java.io.File

/**
 * Establishes that a downloaded APK is the file the manifest described, and is signed by
 * the pinned release key, before it is handed to the installer.
 *
 * Returns `null` when every check passes, otherwise the first failing [VerifyFailure].
 *
 * @param installedVersionCode the floor an accepted release must clear.
 * @param pinnedSha256 the pinned release certificate, colon-delimited uppercase hex as
 *   keytool prints it. A file signed by any other key is refused even when its checksum
 *   matched.
 */
class UpdateVerifier(
    private val digest: Sha256Digest,
    private val inspector: ApkInspector,
    private val packageName: String,
    private val installedVersionCode: Long,
    private val pinnedSha256: String = "03:74:68:CA:5B:EB:70:EA:5F:68:54:33:29:B0:33:68:24:7D:FB:39:3D:3F:62:6A:6B:47:2D:10:E5:65:7D:21",
) {
    fun verify(file: File, expectedSha256: String): VerifyFailure? {
        if (!file.isFile) return VerifyFailure.UNREADABLE

        // Any exception while hashing counts as unreadable rather than escaping.
        val actual = runCatching { digest.sha256Hex(file) }.getOrNull()
            ?: return VerifyFailure.UNREADABLE
        // The manifest digest may differ in case or carry surrounding whitespace.
        if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
            return VerifyFailure.CHECKSUM_MISMATCH
        }

        // Inspection runs only once the checksum has matched, so a file that differs from the
        // manifest is never parsed.
        val facts = runCatching { inspector.inspect(file) }.getOrNull()
            ?: return VerifyFailure.UNREADABLE

        if (facts.packageName != packageName) return VerifyFailure.WRONG_PACKAGE
        // An equal version code is refused too; only a strictly higher one passes.
        if (facts.versionCode <= installedVersionCode) return VerifyFailure.NOT_NEWER

        // The APK must be signed by exactly the pinned key and no other.
        if (facts.signerSha256 != setOf(ReleaseKey.normalize(pinnedSha256))) {
            return VerifyFailure.WRONG_SIGNER
        }

        return null
    }
}
