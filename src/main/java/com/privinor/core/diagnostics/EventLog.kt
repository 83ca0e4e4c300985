package com.privinor.core.diagnostics

import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Observable, bounded log of app events. Writers call [add]; read models collect
 * [entries] and filter by tag.
 *
 * Thread-safe: entries can be added from any thread concurrently. The buffer keeps at
 * most [CAPACITY] entries, dropping the oldest first.
 *
 * When a log directory is attached the same entries are mirrored to a plain-text file
 * on its own writer thread.
 */
object EventLog {
    const val CAPACITY = 400

    /**
     * Mirror file for new entries, or null while none is attached.
     *
     * Each line is queued for the file before it takes a slot in the in-memory buffer.
     * When the mirror outgrows [FILE_LIMIT_BYTES] it is rotated aside whole, to
     * carlink.previous.log, so at most two mirror files are kept.
     */
    @Volatile
    private var file: File? = null

    private val lock = Any()
    private val buffer = ArrayDeque<Entry>(CAPACITY)
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    /**
     * A single thread keeps the mirror lines in queue order. It is a daemon so it never keeps the
     * JVM alive.
     */
    private val writer =
        Executors.newSingleThreadExecutor { r -> Thread(r, "carlink-eventlog").apply { isDaemon = true } }

    /**
     * Mirror future entries to carlink.log under [dir]. Safe to call early; earlier
     * entries are not back-filled.
     */
    fun attachFile(dir: File) {
        dir.mkdirs()
        file = File(dir, "carlink.log")
    }

    @JvmOverloads
    fun add(
        tag: String,
        message: String,
        timeMillis: Long = System.currentTimeMillis(),
    ) {
        // Masking happens once here, so the buffer, the StateFlow and the mirror file all hold
        // only the masked text.
        val entry: Entry = Entry(timeMillis, tag, LogMasking.mask(message))
        // The field is read once so that a concurrent attachFile cannot change the target partway
        // through this entry.
        val target: File? = file
        if (target != null) {
            writer.execute {
                // An I/O failure drops only this line from the mirror. It never reaches the caller
                // and never stops the writer thread.
                runCatching {
                    // Size is checked before appending, so one file can exceed FILE_LIMIT_BYTES by
                    // one line. The next write then renames it, and appendText starts a fresh
                    // carlink.log.
                    if (target.length() > FILE_LIMIT_BYTES) {
                        target.renameTo(File(target.parentFile, "carlink.previous.log"))
                    }
                    target.appendText("${entry.timeMillis} [${entry.tag}] ${entry.message}\n")
                }
            }
        }
        synchronized(lock) {
            // Evicting before adding keeps the size at CAPACITY. For example, the 401st add drops
            // the first entry.
            if (buffer.size == CAPACITY) buffer.removeFirst()
            buffer.addLast(entry)
            // A new list is published on each change, so collectors never see the deque change
            // under them.
            _entries.value = buffer.toList()
        }
    }

    /**
     * Only the in-memory buffer is emptied. Lines already mirrored to file stay there.
     */
    fun clear() {
        synchronized(lock) {
            buffer.clear()
            _entries.value = emptyList()
        }
    }

    data class Entry(
        val timeMillis: Long,
        val tag: String,
        val message: String,
    )

    // Per file, not total.
    private const val FILE_LIMIT_BYTES = 1_000_000L
}
