/*
 * Exposes the track the shared media session is playing as one playable item under a single browse
 * root, served only to clients that pass the caller check. onCreate takes one ownership of the
 * session from J8PlayerSession and publishes its token, and onDestroy gives that ownership back.
 * onLoadChildren and onLoadItem build the item through track() and then write a status string that
 * other code reads from the companion. refresh() makes the last created instance tell clients to
 * reload the root.
 */
package com.evtavan.openheadunit.aap

import android.graphics.Bitmap
import android.media.MediaDescription
import android.media.browse.MediaBrowser.MediaItem
import android.media.session.MediaSession
import android.os.Build
import android.os.Bundle
import android.service.media.MediaBrowserService
import android.content.pm.ApplicationInfo
import android.support.v4.media.session.MediaSessionCompat
import kotlin.math.max

class J8PlayerBrowser : MediaBrowserService() {
    private var shared: MediaSessionCompat? = null

    override fun onCreate() {
        super.onCreate()
        // When the support check fails, shared stays null, so onGetRoot rejects every client and
        // onDestroy skips release.
        if (!JaecooClusterMusic.isSupported(this)) return
        shared = J8PlayerSession.acquire(this)
        // MediaBrowserService needs the framework token, so the token inside the compat token is
        // cast to it.
        sessionToken = shared!!.sessionToken.token as MediaSession.Token
        active = this
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        if (shared == null) return null
        val info = try {
            packageManager.getApplicationInfo(clientPackageName, 0)
        } catch (e: Throwable) {
            // Any failure to look up the package counts as a rejection.
            null
        }
        // Only this app itself or a system app with a matching uid may browse
        if (info == null || info.uid != clientUid ||
            (clientUid != applicationInfo.uid && (info.flags and ApplicationInfo.FLAG_SYSTEM) == 0)
        ) return null
        status = "подключился $clientPackageName"
        return BrowserRoot(ROOT, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        val item = if (parentId == ROOT) track() else null
        // The root returns zero or one item, and any other parent gets an empty list.
        result.sendResult(if (item == null) mutableListOf() else mutableListOf(item))
        if (parentId == ROOT) recordResponse(item)
    }

    override fun onLoadItem(itemId: String, result: Result<MediaItem>) {
        // The id "current" always matches the playing track; any other id must equal its media id,
        // or null is sent.
        val item = track()?.takeIf { it.mediaId == itemId || itemId == "current" }
        result.sendResult(item)
        if (item != null) recordResponse(item)
    }

    private fun recordResponse(item: MediaItem?) {
        // currentBrowserInfo is only available from API 28.
        val caller = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            currentBrowserInfo.packageName
        } else {
            "медиаклиент"
        }
        status = when {
            item == null -> "$caller запросил список до получения трека"
            item.description.iconBitmap != null ->
                "$caller · передан трек с обложкой: ${item.description.title}"
            else -> "$caller · передан трек без обложки: ${item.description.title}"
        }
    }

    private fun track(): MediaItem? {
        // Returns null until J8Live.mediaSummary is set, even when the session already has
        // metadata.
        if (J8Live.mediaSummary == null) return null
        val metadata = shared?.controller?.metadata ?: return null
        val source = metadata.description
        // Copies only the id, title, subtitle and icon; a missing media id makes the method return
        // null.
        val copy = MediaDescription.Builder()
            .setMediaId(source.mediaId ?: return null)
            .setTitle(source.title)
            .setSubtitle(source.subtitle)
            .setIconUri(source.iconUri)
        source.iconBitmap?.let { original ->
            val side = 160
            // Downscale cover art so its longest side is at most 160 px
            val art = if (max(original.getWidth(), original.getHeight()) > side) {
                // For example, 640×480 gives a scale of 0.25 and a 160×120 result; a 480×1 strip
                // would round to 0 height, which coerceAtLeast raises to 1.
                val scale = side.toFloat() / max(original.getWidth(), original.getHeight())
                Bitmap.createScaledBitmap(
                    original,
                    (original.getWidth() * scale).toInt().coerceAtLeast(1),
                    (original.getHeight() * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else {
                original
            }
            copy.setIconBitmap(art)
        }
        return MediaItem(copy.build(), MediaItem.FLAG_PLAYABLE)
    }

    override fun onDestroy() {
        // The identity check stops an older instance being destroyed from unregistering a newer
        // one.
        if (active === this) active = null
        if (shared != null) J8PlayerSession.release()
        shared = null
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile makes a write on one thread visible to readers on other threads.
         */
        @Volatile
        internal var status = "ожидаем подключения"
            private set
        private const val ROOT = "android-auto"
        private var active: J8PlayerBrowser? = null

        internal fun refresh() {
            // Does nothing while no instance is registered.
            active?.notifyChildrenChanged(ROOT)
        }
    }
}
