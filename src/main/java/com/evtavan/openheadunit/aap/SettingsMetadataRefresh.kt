package com.evtavan.openheadunit.aap

/** Re-applies the media session metadata after a settings change. */
internal fun AapService.refreshMetadataForPrefsChange() {
    // Delegates unconditionally, with no settings check of its own.
    refreshMediaSessionMetadataForPrefsChange()
}
