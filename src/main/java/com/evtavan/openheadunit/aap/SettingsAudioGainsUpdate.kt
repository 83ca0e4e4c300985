package com.evtavan.openheadunit.aap

/** Re-applies the audio gains through the comm manager. */
internal fun AapService.applyAudioGains() {
    // Called unconditionally; this wrapper does not check connection state.
    commManager.updateAudioGains()
}
