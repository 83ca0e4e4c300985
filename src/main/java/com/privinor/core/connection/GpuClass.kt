package com.privinor.core.connection

import kotlin.text.Regex

/**
 * Classification of a GPU by its renderer string (GL_RENDERER).
 *
 * Matching is by substring without anchors, on the lowercased renderer string.
 */
object GpuClass {
    /** Integrated GPUs considered weak. */
    private val weakPatterns = listOf(
        Regex("powervr (rogue )?ge8\\d{3}"), // PowerVR GE8xxx
        Regex("powervr rogue g6\\d{3}"), // PowerVR Rogue G6xxx
        Regex("powervr sgx"), // PowerVR SGX
        Regex("mali-4\\d\\d"), // Mali-4xx
        Regex("mali-t[678]\\d\\d"), // Mali-T6xx..T8xx
        Regex("mali-g[35]1\\b"), // Mali-G31/G51
        Regex("adreno \\(tm\\) (3\\d\\d|50\\d)\\b"), // Adreno 3xx and 50x
        Regex("vivante|\\bgc\\d{3,4}\\b"), // Vivante GC-cores
        Regex("swiftshader|llvmpipe|softpipe"), // software rendering
    )

    fun weak(renderer: String): Boolean {
        val r = renderer.lowercase()
        // The patterns are lowercase, so "Mali-G51 MP4" matches. "Mali-G510" does not, because of
        // the word boundary after "1".
        return weakPatterns.any { it.containsMatchIn(r) }
    }
}
