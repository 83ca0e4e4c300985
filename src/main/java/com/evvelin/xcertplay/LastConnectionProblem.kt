/*
 * Keeps two independent records in one private preferences file: the last connection problem and
 * the last video gear problem, each with the time it was stored. The writers, follow and
 * videoGearUnreadable, save a problem as its token string plus the current time under separate
 * keys. The readers, load and loadVideo, parse the token back and delete a record that cannot be
 * parsed or has no time. homeLine and report build the home text and the English diagnostic text
 * only from these readers, so every display goes through the same checks.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.text.format.DateUtils
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.hud.BydOutputSettings
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The last CarPlay connection problem and the last in-car video problem, kept in shared
 * preferences so they survive app restarts and can be shown on the home and in a report.
 */
object LastConnectionProblem {

    /**
     * atMillis is the wall-clock time from System.currentTimeMillis at the moment the problem was
     * stored.
     */
    data class Record(val problem: ConnectionProblem, val atMillis: Long)

    /**
     * Same shape as Record, but for the video gear problem, which is kept under its own keys.
     */
    data class VideoRecord(val problem: VideoGearProblem, val atMillis: Long)

    /**
     * Record the problem behind this status. A failure without a known cause or startup failure
     * clears the record; "iPhone not listed" is recorded as a USB problem.
     */
    fun follow(context: Context, status: CarPlayStatus) {
        /**
         * A known cause wins over a startup failure; with neither, the stored connection problem
         * is cleared rather than kept.
         */
        val problem = when (status) {
            is CarPlayStatus.Failed ->
                status.knownCause?.let { ConnectionProblem.Cause(it) }
                    ?: status.startupFailure?.let { ConnectionProblem.Startup(it) }
                    ?: return clear(context)
            is CarPlayStatus.IphoneNotListed ->
                ConnectionProblem.UsbNotListed(status.nonHubDeviceListed)
            else -> return // any other status keeps the last problem
        }
        /**
         * Token and time go into one edit so they are written together; apply writes
         * asynchronously.
         */
        prefs(context).edit()
            .putString(KEY_PROBLEM, problem.token)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Removes only the connection keys; the video record is left as it is.
     */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_PROBLEM).remove(KEY_AT).apply()
    }

    /**
     * Remember that the gear state was unreadable. The timestamp is only updated when the
     * problem differs from the one already stored.
     */
    fun videoGearUnreadable(context: Context, adb: LocalAdb.Access?, replied: Boolean) {
        val problem = VideoGearProblem.of(context, adb, replied)
        // When the same token is already stored, returning here keeps the earlier time, so
        // repeated reports of one problem show when it first appeared.
        if (prefs(context).getString(KEY_VIDEO, null) == problem.token) return
        prefs(context).edit()
            .putString(KEY_VIDEO, problem.token)
            .putLong(KEY_VIDEO_AT, System.currentTimeMillis())
            .apply()
    }

    fun clearVideoGear(context: Context) {
        prefs(context).edit().remove(KEY_VIDEO).remove(KEY_VIDEO_AT).apply()
    }

    fun load(context: Context): Record? {
        val prefs = prefs(context)
        val token = prefs.getString(KEY_PROBLEM, null) ?: return null
        val problem = parse(token)
        // -1 marks a missing time; a token without a valid time, or one parse no longer
        // recognises, is removed so the bad entry is not read again.
        val at = prefs.getLong(KEY_AT, -1L)
        if (problem == null || at < 0L) {
            clear(context)
            return null
        }
        return Record(problem, at)
    }

    fun loadVideo(context: Context): VideoRecord? {
        val prefs = prefs(context)
        val token = prefs.getString(KEY_VIDEO, null) ?: return null
        val problem = VideoGearProblem.parse(token)
        val at = prefs.getLong(KEY_VIDEO_AT, -1L)
        // With video while parked turned off, the record is deleted; when the setting is on but
        // not currently active, the check below only hides it and keeps it stored.
        if (problem == null || at < 0L || !BydOutputSettings.videoWhileParked(context)) {
            clearVideoGear(context)
            return null
        }
        if (!BydOutputSettings.videoWhileParkedActive(context)) return null
        return VideoRecord(problem, at)
    }

    fun homeLine(context: Context, sessionActive: Boolean = false): String? {
        val video = loadVideo(context)
        val videoLine = video?.let {
            "${context.getString(R.string.video_off_gear_unreadable)} ${
                context.getString(it.problem.hint())
            }"
        }
        // During a session only the video problem is shown, without a time, and the connection
        // record is not read at all.
        if (sessionActive) return videoLine
        val failed = load(context)
        val connectionLine = failed?.let {
            context.getString(
                R.string.last_connection_attempt,
                shortTime(it.atMillis),
                context.getString(it.problem.line())
            )
        }
        // Connection line first, then the video line wrapped with its time; null when neither
        // record exists, otherwise the lines are joined with a newline.
        return listOfNotNull(
            connectionLine,
            video?.let {
                context.getString(
                    R.string.last_carplay_connection_problem,
                    shortTime(it.atMillis),
                    videoLine
                )
            }
        ).takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    /** Short time: the time of day for today, otherwise the date. */
    private fun shortTime(atMillis: Long): String =
        DateUtils.formatSameDayTime(
            atMillis,
            System.currentTimeMillis(),
            DateFormat.SHORT,
            DateFormat.SHORT
        ).toString()

    /** The recorded problems as English text, whatever the app's locale. */
    fun report(context: Context): String {
        // Copying the configuration leaves the app's own configuration untouched, and only the
        // returned resources use English.
        val english = context.createConfigurationContext(
            Configuration(context.resources.configuration).apply { setLocale(Locale.ENGLISH) }
        ).resources
        val connection = load(context)?.let {
            "Last problem: ${english.getString(it.problem.line())} (${it.problem.token}) at ${
                reportAt(it.atMillis)
            }"
        } ?: "Last problem: none recorded"
        // Without a video record, the report is only the connection line.
        val video = loadVideo(context) ?: return connection
        return "$connection\nVideo in car problem: ${
            english.getString(R.string.video_off_gear_unreadable)
        } ${english.getString(video.problem.hint())} (${video.problem.token}) at ${
            reportAt(video.atMillis)
        }"
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat holds mutable state and is not
     * meant to be shared across threads.
     */
    private fun reportAt(millis: Long): String {
        // Fixed US-locale format including the time zone offset.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
        return fmt.format(Date(millis))
    }

    /**
     * Tokens have the form kind:value. For example, cause:NAME gives Cause of the
     * ConnectionFailureCause entry whose name matches exactly, and usb:other gives UsbNotListed
     * with otherDevice true. An unknown kind or value gives null, which makes load clear the
     * record.
     */
    private fun parse(token: String): ConnectionProblem? {
        val value = token.substringAfter(':')
        return when (token.substringBefore(':')) {
            "startup" -> WirelessStartupFailure.entries.firstOrNull { it.name == value }
                ?.let { ConnectionProblem.Startup(it) }
            "cause" -> ConnectionFailureCause.entries.firstOrNull { it.name == value }
                ?.let { ConnectionProblem.Cause(it) }
            "usb" -> when (value) {
                "other" -> ConnectionProblem.UsbNotListed(otherDevice = true)
                "none" -> ConnectionProblem.UsbNotListed(otherDevice = false)
                else -> null // unknown value
            }
            else -> null
        }
    }

    /**
     * Every read and write goes through this one private file, keyed by the constants below.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("diplay_last_problem", Context.MODE_PRIVATE)

    private const val KEY_PROBLEM = "problem"
    private const val KEY_AT = "at"
    private const val KEY_VIDEO = "video"
    private const val KEY_VIDEO_AT = "video_at"
}
