package com.evvelin.xcertplay.transport

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers which adapters have been proven usable. Memory-only unless a [Store] is
 * passed, in which case the proof is also written there and read back from it.
 */
class BluetoothAdapterProof {
    enum class Source(val label: String) { MEMORY("memory"), STORE("store") }

    /** Durable home for the last proven key, so proof can cross a process restart. */
    interface Store {
        /** Last persisted key, or null when nothing was saved. */
        fun read(): String?
        fun write(adapter: String)
    }

    private val proven = ConcurrentHashMap<String, Source>()

    /**
     * Returns false when this adapter was already recorded in memory, true otherwise.
     * The store is written only for an adapter not known before; store failure is swallowed.
     */
    fun record(adapter: String, store: Store?): Boolean {
        val previous = proven.put(adapter, Source.MEMORY)
        // A STORE entry is overwritten with MEMORY and still returns true, because this process
        // had not recorded it itself yet.
        if (previous == Source.MEMORY) return false
        // Skipped for a STORE entry, since the store already holds this key.
        if (previous == null) runCatching { store?.write(adapter) }
        return true
    }

    /** Memory first, then the store. */
    fun proven(adapter: String, store: Store?): Boolean = source(adapter, store) != null

    /**
     * Where the proof is known from, if anywhere. Store failures degrade to no proof.
     */
    fun source(adapter: String, store: Store?): Source? {
        proven[adapter]?.let { return it }
        val stored = runCatching { store?.read() }.getOrNull()
        // The store keeps a single key, so another adapter's key or none means no proof.
        if (stored != adapter) return null
        // Cache the store's answer so later lookups are served from memory.
        val winner = proven.putIfAbsent(adapter, Source.STORE)
        // putIfAbsent keeps a MEMORY entry recorded concurrently and returns it instead of STORE.
        return winner ?: Source.STORE
    }

    companion object {
        /**
         * Adapter-plus-board key: first 16 bytes of the SHA-256 of board and upper-cased
         * address, as lowercase hex.
         */
        fun key(board: String?, address: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${board.orEmpty()}|${address.uppercase()}".toByteArray())
            // Masking with 0xff stops negative bytes from widening, so each byte is two hex digits
            // and the key is 32 characters.
            return digest.take(16).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
