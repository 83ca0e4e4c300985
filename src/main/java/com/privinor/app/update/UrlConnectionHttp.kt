/*
 * Implements UpdateHttp over HttpURLConnection: getText reads a small response into memory, and
 * download streams a body into a file. Both go through open(), which rejects non-HTTPS URLs with
 * IllegalArgumentException, sets timeouts, disables caching and follows redirects, and both
 * disconnect in finally. Text bodies are capped at MAX_TEXT_BYTES and downloads at MAX_APK_BYTES;
 * exceeding either throws IOException.
 */
package com.privinor.app.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * HttpURLConnection-based [UpdateHttp]. HTTPS only; tight timeouts for the small
 * control-plane requests, and a dedicated longer-read timeout for downloads. The
 * text responses and downloads are size-capped.
 */
class UrlConnectionHttp(private val userAgent: String) : UpdateHttp {

    override fun getText(url: String, accept: String?): HttpText {
        val connection = open(url)
        try {
            accept?.let { connection.setRequestProperty("Accept", it) }
            val status = connection.responseCode
            // Non-2xx statuses still return a body, read from errorStream; a null stream gives an
            // empty string, and an oversized body throws from readLimited.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { readLimited(it) }
                .orEmpty()
            // Rate limiting means 429, or 403 with X-RateLimit-Remaining exactly "0"; a 403
            // without that header is reported as an ordinary status.
            val rateLimited = status == 429 ||
                (status == 403 && connection.getHeaderField("X-RateLimit-Remaining") == "0")
            return HttpText(status, body, rateLimited)
        } finally {
            connection.disconnect()
        }
    }

    override fun download(
        url: String,
        destination: File,
        isCancelled: () -> Boolean,
        onProgress: (Long, Long?) -> Unit,
    ) {
        destination.parentFile?.mkdirs()
        val connection = open(url)
        // Replaces the 15 s read timeout set in open() with 30 s for the large body.
        connection.readTimeout = DOWNLOAD_READ_TIMEOUT_MILLIS
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw IOException("download failed: HTTP $status")
            // An unknown length (contentLengthLong gives -1) or zero becomes null, which skips
            // both the early size check and the final completeness check.
            val total = connection.contentLengthLong.takeIf { it > 0 }
            if (total != null && total > MAX_APK_BYTES) {
                throw IOException("download too large: $total bytes")
            }
            var written = 0L
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Polled once per buffer, so a read blocked on the network delays
                        // cancellation until data arrives or the read times out.
                        if (isCancelled()) throw DownloadCancelledException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        written += read
                        // Checked per chunk, so a body with no declared length, or a wrong one, is
                        // still stopped just past 512 MiB.
                        if (written > MAX_APK_BYTES) throw IOException("download too large")
                        onProgress(written, total)
                    }
                    // Flush the file to disk before it is handed on.
                    output.fd.sync()
                }
            }
            // Example: a declared 1000 bytes with 900 received throws here, and the catch below
            // deletes the file.
            if (total != null && written != total) {
                throw IOException("incomplete download: $written of $total bytes")
            }
        } catch (failure: Throwable) {
            // Catching Throwable means cancellation, size and completeness failures all delete the
            // file before being rethrown unchanged.
            destination.delete() // never leave a partial file behind
            throw failure
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection {
        require(url.startsWith("https://")) { "updates use HTTPS only" }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            useCaches = false
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", userAgent)
        }
    }

    // Reads one byte past the cap so an oversized answer is detected by byte count.
    private fun readLimited(stream: InputStream): String {
        // Example: with the 1 MiB cap, a body of exactly 1,048,576 bytes passes; one more byte
        // makes the array longer than the cap and throws.
        val bytes = stream.readNBytesCompat(MAX_TEXT_BYTES + 1)
        if (bytes.size > MAX_TEXT_BYTES) throw IOException("answer too large")
        return String(bytes, Charsets.UTF_8)
    }

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 15_000
        const val DOWNLOAD_READ_TIMEOUT_MILLIS = 30_000
        const val MAX_TEXT_BYTES = 1 shl 20 // 1 MiB
        const val MAX_APK_BYTES = 512L shl 20 // 512 MiB
    }
}

// Reads up to [limit] bytes, or until the end of the stream.
private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(8 * 1024)
    var total = 0
    while (total < limit) {
        // Asks only for the remaining allowance, so the result never exceeds limit even when the
        // last chunk is partial.
        val read = read(chunk, 0, minOf(chunk.size, limit - total))
        if (read < 0) break
        buffer.write(chunk, 0, read)
        total += read
    }
    return buffer.toByteArray()
}
