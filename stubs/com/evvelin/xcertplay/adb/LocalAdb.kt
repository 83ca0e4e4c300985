// Stand-in for the head unit's local adbd and the ADB wire client that reaches it (no adbd runs on
// this machine). A run or test plays the car's shell by setting [LocalAdb.device]; without it
// every connect answers UNREACHABLE.
package com.evvelin.xcertplay.adb

import android.content.Context
import java.io.Closeable

class AdbKeys private constructor(val name: String) {
    companion object {
        fun load(context: Context): AdbKeys = AdbKeys(context.packageName)
    }
}

class LocalAdb(private val keys: AdbKeys) : Closeable {
    enum class Access { READY, NOT_APPROVED, UNREACHABLE, UNSUPPORTED }

    class InteractiveShell(private val shell: (String) -> String) : Closeable {
        fun exchangeBounded(line: String, timeoutMillis: Long = 5_000): String? = runCatching { shell(line) }.getOrNull()
        override fun close() = Unit
    }

    fun connect(mayAsk: Boolean): Access = access ?: if (device != null) Access.READY else Access.UNREACHABLE

    fun shell(command: String, timeoutMillis: Int = 10_000, input: ByteArray? = null): String =
        device?.invoke(command) ?: ""

    fun openShell(command: String): InteractiveShell? =
        device?.let { adbd -> InteractiveShell { line -> adbd("$command <<< $line") } }

    fun cancelPendingOperations() = Unit

    override fun close() = Unit

    companion object {
        /** The car's shell: command line in, output out. */
        @Volatile var device: ((String) -> String)? = null

        /** Forces an answer to connect, e.g. NOT_APPROVED. */
        @Volatile var access: Access? = null
    }
}
