package com.privinor.core.connection

/**
 * Device capability signals used to derive low-end / constrained tiers.
 *
 * Raw signals only — [lowEnd], [constrained] and [liteRendering] are derived flags.
 */
data class DeviceSignals(
    val totalRamMb: Long,
    val lowRamDevice: Boolean,
    val cpuCores: Int,
    val supportedAbis: List<String>,
    /** Highest CPU frequency in MHz. 0 = unknown: treated as not slow. */
    val cpuMaxMhz: Int = 0,
    /** GPU renderer string; null until known. */
    val gpuRenderer: String? = null,
    /** Memory class in MB. 0 = unknown. */
    val memoryClassMb: Int = 0,
) {
    val has64BitAbi: Boolean
        get() = supportedAbis.any { it == "arm64-v8a" || it == "x86_64" }

    /**
     * Low-end reasons. An absent/unreadable signal (≤ 0) never triggers its condition.
     * Single source for [lowEnd] and [liteRendering].
     */
    fun getLowEndReasons(): List<String> =
        buildList {
            if (lowRamDevice) add("low-RAM device")
            if (totalRamMb in 1..LOW_END_RAM_MB) add("$totalRamMb MB RAM")
            // An empty ABI list means the ABIs are unknown, so it is not reported as 32-bit only.
            if (supportedAbis.isNotEmpty() && !has64BitAbi) add("32-bit only")
            if (cpuCores in 1..LOW_END_CORES) add("$cpuCores CPU cores")
        }

    /**
     * The reason list is rebuilt on every read.
     */
    val lowEnd: Boolean
        get() = getLowEndReasons().isNotEmpty()

    /**
     * Constrained: memory-pressure heuristic, independent of the low-end cap.
     * True when the OS low-RAM flag is set or known RAM is at most [CONSTRAINED_RAM_MB].
     */
    val constrained: Boolean
        get() = lowRamDevice || (totalRamMb in 1..CONSTRAINED_RAM_MB)

    /** Lite-rendering reasons: low-end floor + slow GPU/CPU. */
    fun getLiteReasons(): List<String> =
        buildList {
            // Every low-end reason is also a lite reason, so lowEnd always implies liteRendering.
            addAll(getLowEndReasons())
            // A null renderer skips the GpuClass check.
            if (gpuRenderer != null && GpuClass.weak(gpuRenderer)) add("GPU $gpuRenderer")
            if (cpuMaxMhz in 1..SLOW_CPU_MHZ) add("CPU at most $cpuMaxMhz MHz")
        }

    /** Should rendering be lite? Low-end floor OR slow GPU OR slow CPU. */
    val liteRendering: Boolean
        get() = getLiteReasons().isNotEmpty()

    companion object {
        /** Thresholds apply at or below these values. */
        const val LOW_END_RAM_MB = 3300L
        const val LOW_END_CORES = 4
        // Kept below LOW_END_RAM_MB, so constrained always implies lowEnd. For example, 1024 MB is
        // both constrained and low-end, while 2048 MB is only low-end.
        const val CONSTRAINED_RAM_MB = 1536L

        /** CPU frequency ceiling (MHz) at or below which the CPU counts as slow. */
        const val SLOW_CPU_MHZ = 1700
    }
}
