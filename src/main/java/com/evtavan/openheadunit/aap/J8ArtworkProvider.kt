/*
 * Serves one cover image as a read-only JPEG through a content URI. The companion holds the
 * current URI and its bytes, and replace mints a new random URI only when the bytes change.
 * openFile gives out a proxy file descriptor whose reads run on a shared handler thread. Each read
 * that returns data records the URI and the calling package, and readStatus compares that record
 * with the current URI. getType, query and openFile answer only for the current URI, and insert,
 * update and delete throw.
 */
package com.evtavan.openheadunit.aap

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.provider.OpenableColumns

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.UUID

class J8ArtworkProvider : ContentProvider() {
    companion object {
        /**
         * Lazy, so the thread starts on the first openFile; it is never quit, so one thread serves
         * every proxy descriptor.
         */
        private val readHandler by lazy { Handler(HandlerThread("J8 artwork reads").apply { start() }.looper) }
        @Volatile private var current: Pair<String, ByteArray>? = null
        @Volatile private var lastRead: Pair<String, String>? = null

        internal fun readStatus(): String {
            val uri = current?.first ?: return "изображение не получено"
            val read = lastRead
            return if (read != null && read.first == uri) "JPEG прочитан · ${read.second}" else "JPEG готов · ожидаем чтения"
        }

        internal fun replace(pkg: String, jpeg: ByteArray?): String? {
            if (jpeg == null) { current = null; return null }
            // Identical bytes return the existing URI, so sending the same cover twice yields one
            // URI.
            current?.takeIf { it.second.contentEquals(jpeg) }?.let { return it.first }
            return "content://$pkg.j8.cover/${UUID.randomUUID()}.jpg".also { current = it to jpeg }
        }

        // Downscales so the longer side is at most 320 px, then encodes as JPEG.
        internal fun jpeg(bitmap: Bitmap): ByteArray? {
            // With 640x480 the scale is 0.5, giving 320x240; with 200x100 the scale caps at 1 and
            // the bitmap is used as is.
            val scale = minOf(1f, 320f / maxOf(bitmap.width, bitmap.height))
            val image = if (scale == 1f) bitmap else Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            // The finally block recycles only the scaled copy, never the caller's bitmap.
            return try { ByteArrayOutputStream().let { if (image.compress(Bitmap.CompressFormat.JPEG, 85, it)) it.toByteArray() else null } }
            finally { if (image !== bitmap) image.recycle() }
        }
    }
    override fun onCreate(): Boolean = true
    override fun getType(uri: Uri): String? = current?.first.takeIf { it == uri.toString() }?.let { "image/jpeg" }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Reading current once means the callback keeps serving these bytes even if replace runs
        // while the descriptor is open.
        val image = current
        // Any mode other than exactly "r", or a URI that replace has already superseded, fails as
        // not found.
        if (mode != "r" || image == null || image.first != uri.toString()) throw FileNotFoundException()
        val caller = callingPackage ?: "медиаклиент"
        return requireNotNull(context).getSystemService(StorageManager::class.java)!!.openProxyFileDescriptor(
            ParcelFileDescriptor.MODE_READ_ONLY,
            object : ProxyFileDescriptorCallback() {
                override fun onGetSize() = image.second.size.toLong()
                override fun onRead(offset: Long, size: Int, data: ByteArray): Int {
                    // A negative offset or one past the end returns 0, which ends the read.
                    if (offset !in 0 until image.second.size) return 0
                    // For a 1000-byte image, offset 900 and size 4096, count is 100.
                    val count = minOf(size, data.size, image.second.size - offset.toInt())
                    image.second.copyInto(data, 0, offset.toInt(), offset.toInt() + count)
                    // Only reads that return data mark the URI as read for readStatus.
                    if (count > 0) lastRead = image.first to caller
                    return count
                }
                override fun onRelease() {}
            },
            readHandler,
        )
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // An unknown or superseded URI gets null rather than an empty cursor.
        val image = current?.takeIf { it.first == uri.toString() } ?: return null
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply { addRow(columns.map {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> "cover.jpg"
                // Requested columns other than name and size get null in the single row.
                OpenableColumns.SIZE -> image.second.size
                else -> null
            }
        }) }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
}
