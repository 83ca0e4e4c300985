package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.aap.protocol.proto.MediaPlayback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Applies Android Auto's media metadata: decodes the album art off the main thread, then applies it on the main thread. */
internal suspend fun applyAaMediaMetadata(scope: CoroutineScope, service: AapService, meta: MediaPlayback.MediaMetaData) {
    // A present but empty art field counts as no art, so the cached bitmap is later cleared to
    // null.
    val rawArt = if (meta.hasAlbumArt() && !meta.albumArt.isEmpty) meta.albumArt.toByteArray() else null
    val albumArtBitmap = rawArt?.let { service.decodeAlbumArt(it) }
    // Encoded before the switch to Main, and only when jaecooMedia is set.
    val jpeg = if (service.jaecooMedia && albumArtBitmap != null) J8ArtworkProvider.jpeg(albumArtBitmap) else null
    // A cancelled scope skips the main-thread pass, and the decoded art is dropped.
    if (!scope.isActive) {
        return
    }
    withContext(Dispatchers.Main) {
        // Skip the pass while the service is being destroyed.
        if (service.isDestroying) return@withContext
        // Skip a pass superseded by newer metadata.
        if (service.lastAaMediaMetadata !== meta) return@withContext
        // With jaecooMedia set, metadata is applied regardless of syncMediaSessionWithAaMetadata.
        if (!service.jaecooMedia && !App.provide(service).settings.syncMediaSessionWithAaMetadata) return@withContext

        service.cachedAaAlbumArtBitmap = albumArtBitmap
        if (service.jaecooMedia && App.provide(service).settings.j8CoverCard) {
            service.coverCard.update(meta.song, meta.artist, albumArtBitmap)
        }
        val replacedArtUri = if (service.jaecooMedia) J8ArtworkProvider.replace(service.packageName, jpeg) else null
        service.applyAaMediaMetadataToSession(meta, albumArtBitmap, replacedArtUri)
        service.updateMediaNotification(meta)
    }
}
