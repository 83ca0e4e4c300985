package com.evtavan.openheadunit.decoder

/**
 * Memory facts the tier classification is derived from, captured together so logs can show
 * *why* the device got its label — not just the label.
 */
data class DeviceMemoryReading(
    val profile: DeviceMemoryProfile,
    val totalRamMb: Long,
    val heapLimitMb: Long,
    val memoryClassMb: Long,
    val systemLowRamFlag: Boolean,
    val forced: Boolean = false
) {
    /**
     * A forced reading prints the profile, then " (FORCED)", then e.g. "(totalRam=2048MB
     * heapLimit=256MB memoryClass=192MB lowRamFlag=false)". Unforced readings omit the marker.
     */
    override fun toString(): String {
        val suffix = if (forced) " (FORCED)" else ""
        return "$profile$suffix (totalRam=${totalRamMb}MB heapLimit=${heapLimitMb}MB " +
            "memoryClass=${memoryClassMb}MB lowRamFlag=$systemLowRamFlag)"
    }
}
