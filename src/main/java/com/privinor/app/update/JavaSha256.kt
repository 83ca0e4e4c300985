/*
 * Computes SHA-256 as lowercase hex, reading files through a 64 KiB buffer or hashing an in-memory
 * byte array directly.
 */
package com.privinor.app.update

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * [Sha256Digest] on `java.security.MessageDigest`.
 */
object JavaSha256 : Sha256Digest {

    override fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                // End of file returns -1, and only the count of bytes actually read is hashed.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // %02x keeps leading zeros, e.g. 10 becomes "0a", giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** In-memory variant. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
