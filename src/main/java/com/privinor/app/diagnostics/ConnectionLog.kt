package com.privinor.app.diagnostics

import android.content.Context
import com.privinor.core.diagnostics.LogMasking
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The connection log: CarLink's own event log (the files EventLog mirrors to) merged with the
 * CarPlay and Android Auto engine lines from this app's logcat, newest first.
 */
object ConnectionLog {
    /** Where EventLog mirrors its entries (CarLinkCore attaches `filesDir/logs`). */
    internal fun files(context: Context): List<File> =
        listOf("carlink.previous.log", "carlink.log").map { File(File(context.filesDir, "logs"), it) }

    /** `<millis> [<tag>] <message>`, as EventLog writes it. */
    private val EVENT = Regex("""^(\d+) \[([^\]]*)] (.*)$""")

    /** `logcat -v epoch`: `<sec>.<ms> <pid> <tid> <level> <tag>: <message>`. */
    private val LOGCAT = Regex("""^\s*(\d+)\.(\d{3})\s+\d+\s+\d+\s+([VDIWEFA])\s+(.*?)\s*: (.*)$""")

    fun read(context: Context): List<LogLine> {
        val carLink = files(context).filter { it.isFile }.flatMap { it.readLines() }.mapNotNull { line ->
            EVENT.find(line)?.destructured?.let { (time, tag, message) ->
                LogLine(time.toLong(), LogSource.CARLINK, null, "$tag: $message")
            }
        }
        return (carLink + engines()).sortedByDescending { it.timeMillis }
    }

    /** The engines log to logcat; a device without a readable logcat contributes nothing. */
    private fun engines(): List<LogLine> = runCatching {
        val process = ProcessBuilder("logcat", "-d", "-v", "epoch", "-t", "5000").redirectErrorStream(true).start()
        process.inputStream.bufferedReader().useLines { lines ->
            lines.mapNotNull { line ->
                val (sec, ms, level, tag, message) = LOGCAT.find(line)?.destructured ?: return@mapNotNull null
                val source = when {
                    tag.startsWith("DiPlay") || tag.startsWith("xcertplay") -> LogSource.CARPLAY
                    tag == "OPENHU" || tag.startsWith("J8") -> LogSource.ANDROID_AUTO
                    else -> return@mapNotNull null
                }
                LogLine(sec.toLong() * 1000 + ms.toLong(), source, level[0], message)
            }.toList()
        }
    }.getOrDefault(emptyList())

    /** Writes [header] and the whole log (masked, newest first) to a file under the provider's shared dir. */
    fun export(context: Context, header: String): File {
        val dir = File(context.cacheDir, CarLinkFileProvider.SHARED_DIR).apply { mkdirs() }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        return File(dir, "carlink-log.txt").apply {
            bufferedWriter().use { out ->
                out.append(header).append("\n\n")
                read(context).forEach { line ->
                    out.append("${format.format(Date(line.timeMillis))} ${sourceTag(line.source)} ${line.level ?: '-'} ")
                        .append(LogMasking.mask(line.text)).append('\n')
                }
            }
        }
    }

    fun sourceTag(source: LogSource): String = when (source) {
        LogSource.CARPLAY -> "CP"
        LogSource.ANDROID_AUTO -> "AA"
        LogSource.CARLINK -> "CL"
    }
}
