package com.evtavan.openheadunit.hud

/**
 * Process-wide holder for the latest [BydGuidance] (provider-agnostic).
 */
object DashboardGuidance {
    /**
     * Volatile so a value written on one thread is seen by readers on another.
     */
    @Volatile var latest: BydGuidance? = null

    private const val TTL_NS = 30_000_000_000L

    /** Current guidance if it was updated within the last 30 seconds, else null. */
    fun current(): BydGuidance? {
        val g = latest ?: return null
        // nanoTime is monotonic, so wall-clock changes do not affect expiry; updatedNs must come
        // from System.nanoTime too.
        return if (System.nanoTime() - g.updatedNs < TTL_NS) g else null
    }
}
