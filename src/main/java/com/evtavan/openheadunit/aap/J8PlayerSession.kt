/*
 * Keeps one process-wide MediaSessionCompat with a reference count. acquire creates the session on
 * first use and adds an owner, and release removes one. The session is released only when the
 * count returns to zero, so each acquire needs exactly one release. describePublishedTrack reads
 * back what the session is publishing through a framework MediaController and turns it into a
 * user-facing message.
 */
package com.evtavan.openheadunit.aap

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat

import androidx.media.session.MediaButtonReceiver

import com.evtavan.openheadunit.HostIntegration

internal object J8PlayerSession {
    private var session: MediaSessionCompat? = null
    private var owners = 0

    fun acquire(ctx: Context): MediaSessionCompat {
        // The session is built on the application context, not the caller's context.
        val active = session ?: MediaSessionCompat(
            ctx.applicationContext,
            HostIntegration.mediaSessionTag,
            ComponentName(ctx, MediaButtonReceiver::class.java),
            null
        ).also { session = it }
        owners += 1
        return active
    }

    fun release() {
        owners -= 1
        if (owners != 0) return
        session?.release()
        session = null
    }

    fun describePublishedTrack(ctx: Context): String {
        // With no session, a fixed message is returned and no controller is created.
        val token = session?.sessionToken?.token as? MediaSession.Token
            ?: return "Нет медиасессии Android Auto. Подключите телефон и включите музыку."
        val metadata = MediaController(ctx, token).metadata
            ?: return "Android пока не получил данные трека."
        val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty()
        // Only the album-art key is checked, and its size goes into the message.
        val artwork = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
        return if (artwork == null) {
            "Трек: $title. В медиасессии Android пока нет обложки."
        } else {
            "Трек: $title. Системный медиаконтроллер получил обложку ${artwork.width} × ${artwork.height}. " +
                "Откройте штатный плеер на приборке и сравните."
        }
    }
}
