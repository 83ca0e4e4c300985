package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.App

/**
 * Shows the last AA track and cached album art on the cover card while the
 * cover-card setting is on and metadata is known; otherwise clears the card.
 */
internal fun AapService.updateCoverCard() {
    // Read once into a local so the null check and the update use the same metadata.
    val md = lastAaMediaMetadata
    if (App.provide(this).settings.j8CoverCard && md != null) {
        coverCard.update(md.song, md.artist, cachedAaAlbumArtBitmap)
    } else {
        coverCard.clear()
    }
}
