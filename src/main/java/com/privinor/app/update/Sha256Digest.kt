/*
 * Hashes a file's contents to a SHA-256 hex string, declaring IO and missing-algorithm failures.
 */
package com.privinor.app.update

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

interface Sha256Digest {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(file: File): String
}
