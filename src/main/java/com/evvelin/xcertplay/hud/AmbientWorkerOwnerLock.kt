/*
 * Claims single ownership through an exclusive, non-blocking file lock: tryAcquire returns an
 * instance holding the open file and its lock, or null when the lock is already taken, and close
 * gives both back.
 */
package com.evvelin.xcertplay.hud

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

class AmbientWorkerOwnerLock private constructor(
    private val file: RandomAccessFile,
    private val lock: FileLock,
) : AutoCloseable {
    override fun close() {
        try {
            if (lock.isValid) lock.release()
        } finally {
            // Runs in finally so the file still closes when release throws.
            file.close()
        }
    }

    companion object {
        fun tryAcquire(path: File): AmbientWorkerOwnerLock? {
            // Checked before opening, since "rw" mode creates a missing file and would act on
            // whatever a link points to.
            if (path.isSymlink()) throw IOException("lock path is a symlink")
            val file = RandomAccessFile(path, "rw")
            var success = false
            try {
                val lock = try {
                    // Returns null when another process holds the lock, while a lock already held
                    // in this JVM throws instead; both cases mean not acquired.
                    file.channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    null
                } ?: return null
                success = true
                return AmbientWorkerOwnerLock(file, lock)
            } finally {
                // Closes the file on every exit that did not hand it to the new instance,
                // including the null return and any exception.
                if (!success) file.close()
            }
        }

        // A path that does not resolve to itself under its canonical parent,
        // or that is listed in the parent but does not exist (a dangling
        // link), counts as a symlink.
        private fun File.isSymlink(): Boolean {
            val absolute = absoluteFile
            val parent = absolute.parentFile?.canonicalFile ?: return false
            val calledPath = File(parent, name)
            if (calledPath.canonicalPath != calledPath.path) return true
            if (calledPath.exists()) return false
            return parent.list()?.contains(name) == true
        }
    }
}
