package com.privinor.app.diagnostics

import com.privinor.core.connection.DeviceSignals
import com.privinor.core.connection.FailureReason
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.Transport
import com.privinor.core.diagnostics.LogMasking
import com.privinor.core.settings.WirelessPath
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds prefilled GitHub issue-form links, a plain QR text and a masked log excerpt for a bug report.
 * Pure string building: every input arrives through [Facts].
 */
object GitHubIssueReport {

    /** The issue-form template the links fill. */
    const val TEMPLATE = "bug_report.yml"
    /**
     * Issue page the form links start from; qrUrl strips the host from it to build the login
     * return path.
     */
    const val NEW_ISSUE = "https://github.com/${com.privinor.app.update.ReleaseRepo.OWNER_REPO}/issues/new"

    /** Length cap for the full browser link. */
    const val URL_BUDGET = 7500

    /** Length cap for the smallest login link. */
    const val QUICK_URL_BUDGET = 900

    /** Length cap for the plain QR text. */
    const val QR_TEXT_BUDGET = 1800

    /** Log field of the quick link: the user attaches the log themselves. */
    const val QUICK_LOG_NOTE = "Please attach the log: CarLink › Diagnostics › Share log."

    /** Length caps for the login links that carry a log excerpt. */
    const val SHORT_URL_BUDGET = 2200
    /**
     * Sits between QUICK_URL_BUDGET and SHORT_URL_BUDGET, so qrUrlFor has a middle-sized code to
     * fall back to before the log-free quick link.
     */
    const val MEDIUM_URL_BUDGET = 1400

    /** Smallest QR module size, in dp, a link is drawn at; finer codes do not scan reliably. */
    const val MIN_QR_MODULE_DP = 2.8f

    /** How the report is handed over: in a browser if one is available, otherwise as a QR code. */
    enum class Route { BROWSER, QR_CODE }

    /** Real matrix dimension of the QR code for [content], or Int.MAX_VALUE if it cannot be encoded. */
    fun qrModules(content: String): Int {
        // A payload too long for any QR version makes the encoder throw; Int.MAX_VALUE then drives
        // the module size in qrUrlFor to about zero, so that link is skipped. The dimension is 17
        // + 4 × version, for example 57 modules for version 10.
        return runCatching {
            Encoder.encode(
                content,
                ErrorCorrectionLevel.M,
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
            ).version.dimensionForVersion
        }.getOrDefault(Int.MAX_VALUE)
    }

    /** True if the report with [key] was already sent as [sentKey] within [RESEND_WINDOW_MILLIS]. */
    fun sentRecently(
        key: String,
        sentKey: String?,
        sentAtMillis: Long,
        nowMillis: Long
    ): Boolean =
        key == sentKey && (nowMillis - sentAtMillis) in 0L until RESEND_WINDOW_MILLIS

    /**
     * Maps browser availability straight to the handover route; no other input affects it.
     */
    fun route(browserAvailable: Boolean): Route =
        if (browserAvailable) Route.BROWSER else Route.QR_CODE

    /** How far back engine failure lines are taken into the excerpt. */
    const val ENGINE_PROBLEM_WINDOW_MILLIS = 10L * 60 * 1000

    /** Session tag in CarLink lines: group 1 = session number. */
    private val SESSION_TAG = Regex("#s(\\d+)\\b")

    /** Link timing lines. */
    private val TIMING = Regex("\\b(WIRED|WIRELESS)_TIMING\\b")

    /** An identical report sent within this window counts as already sent. */
    const val RESEND_WINDOW_MILLIS = 12L * 60 * 60 * 1000

    /** CarLink start line: group 1 = engine name, group 2 = session number. */
    private val START = Regex("""^CarLink: start (CARPLAY|ANDROID_AUTO) \S+.*#s(\d+)\b""")

    /** Timing step: group 1 = scope, group 2 = milestone. */
    private val TIMING_STEP = Regex("""\b(WIRED|WIRELESS)_TIMING (\S+)""")

    /** CarPlay `Phone display peer` line: model, iOS. */
    private val IPHONE_PEER = Regex("""Phone display peer model=(\S+) ios=(\S+)""")

    /** Android Auto Service Discovery request: brand. */
    private val ANDROID_PEER = Regex("""Service Discovery Request: .*? brand=(.+)$""")

    // Owner possessives ("Name's ...") are removed so device names leave no person's name behind.
    private val POSSESSIVE =
        Regex("""\b(?!CarLink)\p{Lu}[\p{L}.-]{1,24}(?:['’]s|s['’]) (?=\S)""")
    /**
     * Greedy, so everything up to the last apostrophe (with optional s) and following space goes:
     * "Name's iPhone" becomes "iPhone".
     */
    private val POSSESSIVE_PREFIX = Regex("""^.*['’]s?\s+""")
    /**
     * Case-insensitive, and group 1 keeps the spelling found, so "IPHONE 15" becomes "IPHONE".
     */
    private val APPLE_DEFAULT_NAME = Regex("""^(iPhone|iPad)\b.*""", RegexOption.IGNORE_CASE)

    /** Serial numbers: the label stays, the value is hidden. */
    private val SERIAL =
        Regex("""(?i)\b(serial(?:[ _-]?(?:no|number))?|ro\.serialno)(\s*[=:]\s*)[^\s,;)]+""")

    /** Performance facts: at most [Pair.second] newest matching lines are quoted for each pattern. */
    private val PERFORMANCE = listOf(
        Regex("^Display request selected=") to 1,
        Regex("^Video: decoder=") to 1,
        Regex("^Video: video stats") to 3,
        Regex("""\[ServiceDiscovery] Negotiating a profile""") to 1,
        Regex("""Throughput over \d+ms""") to 3
    )

    /**
     * Matches whole words such as "failed", "timed out", "timeout" and "refused"; engine lines
     * pass isFailureLine by this or by their own problem flag.
     */
    private val FAILURE_WORDS = Regex("""(?i)\b(fail(ed|ure)?|error|exception|timed? ?out|refused|abort(ed)?)\b""")

    data class Facts(
        val versionName: String,
        val versionCode: Int,
        val device: Device,
        /** Sessions, newest first; the first one is the one the form fields describe. */
        val sessions: List<Session>,
        val problemTitle: String?,
        val problemBody: String?,
        val carBrand: String?,
        val stereoBluetooth: StereoBluetooth?,
        /** Newest first. */
        val log: List<LogLine>,
        val secrets: List<String>,
        val nowMillis: Long,
        val timeZone: TimeZone = TimeZone.getDefault(),
        val settings: String? = null,
        val hardware: DeviceSignals? = null,
        val quirkProfile: String? = null
    ) {
        // Null when there are no sessions; every form field derived from it is then left out.
        val session: Session? get() = sessions.firstOrNull()
    }

    data class Device(
        val manufacturer: String,
        val model: String,
        val hardware: String,
        val board: String,
        val androidRelease: String,
        val sdk: Int,
        val widthPx: Int,
        val heightPx: Int,
        val widthDp: Int,
        val heightDp: Int,
        val densityDpi: Int = 160,
        /** Panel density, 0 if unknown; shown when it differs from [densityDpi]. */
        val stableDensityDpi: Int = 0
    )

    /** Key that identifies the same report: version, title and connection. */
    fun sameReportKey(report: Report): String =
        listOf("version", "title", "connection").joinToString("|") { report.fields[it].orEmpty() }

    data class Session(
        val engine: Engine?,
        val transport: Transport?,
        /** Wireless link the session used. */
        val path: WirelessPath?,
        val phoneName: String?,
        val failed: Boolean,
        val problem: LinkProblem? = null,
        val reason: FailureReason? = null,
        /** Engine detail text. */
        val detail: String? = null,
        val sessionNumber: Int? = null,
        /** Wall clock of the session start. */
        val atMillis: Long? = null,
        val phoneModel: String? = null,
        val phoneOs: String? = null
    )

    data class StereoBluetooth(
        val classification: String,
        val evidence: String
    )

    data class Report(
        val title: String,
        /** GitHub form field id -> value. */
        val fields: LinkedHashMap<String, String>,
        /** Full browser link. */
        val url: String,
        /** Login link with a log excerpt, capped at [SHORT_URL_BUDGET]. */
        val shortUrl: String,
        /** Smallest login link, capped at [QUICK_URL_BUDGET]. */
        val quickUrl: String,
        /** Plain text for the QR code. */
        val qrText: String,
        val logLines: List<String>,
        val omittedLines: Int,
        /** Login link with a log excerpt, capped at [MEDIUM_URL_BUDGET]. */
        val mediumUrl: String = quickUrl
    ) {
        /**
         * First link whose QR modules stay at least [MIN_QR_MODULE_DP] when the code is drawn at
         * 80 % of [sizeDp]; the quick link otherwise.
         */
        fun qrUrlFor(sizeDp: Float): String = listOf(shortUrl, mediumUrl)
            .firstOrNull { MIN_QR_MODULE_DP <= sizeDp * 0.8f / GitHubIssueReport.qrModules(it) }
                ?: quickUrl
    }

    /** Build the report from [facts]. */
    fun build(facts: Facts): Report {
        val title = title(facts)
        val builder = LinkedHashMap<String, String>()
        builder["title"] = title
        builder["version"] = version(facts)
        builder["screen"] = screen(facts.device)
        phone(facts.session)?.let { builder["phone"] = it }
        projection(facts.session)?.let { builder["projection"] = it }
        connection(facts.session)?.let { builder["connection"] = it }
        // The form needs a brand choice, so an unknown brand falls back to the generic option.
        builder["car_brand"] = facts.carBrand ?: "Other / Generic"
        // Every field is masked before it leaves this function.
        for (key in builder.keys.toList()) builder[key] = clean(builder.getValue(key), facts.secrets)

        // The digest is masked once and reused by the QR text and the login links, which all start
        // with it.
        val digest = clean(digest(facts), facts.secrets)
        val qrWhat = digest + "\n\n" + clean(whatHappened(facts, brief = true), facts.secrets)

        /** Shortens what_happened, never below the digest plus a margin, until the login link fits [budget]. */
        fun trimWhat(fields: LinkedHashMap<String, String>, budget: Int): String {
            // Each pass keeps three quarters of the narrative, never less than the digest plus 40
            // characters. The result can still exceed budget when nothing more can be cut.
            var subject = qrUrl(fields)
            while (subject.length > budget) {
                val what = fields.getValue("what_happened")
                val cut = maxOf(digest.length + 40, what.length * 3 / 4)
                // Stops once a cut would save at most one character, so the loop always ends.
                if (cut >= what.length - 1) break
                fields["what_happened"] = what.take(cut) + "…"
                subject = qrUrl(fields)
            }
            return subject
        }

        /** Login link with the brief narrative and, if there is room, a log excerpt, capped at [budget]. */
        fun shortUrl(budget: Int): String {
            val fields = LinkedHashMap(builder)
            fields["what_happened"] = qrWhat
            // The narrative gets at most half the budget; the rest is left for the log excerpt.
            var result = trimWhat(fields, budget / 2)
            // logExcerpt counts characters encoded once, but qrUrl encodes the link again, so
            // every '%' grows to "%25"; only two fifths of the leftover are offered. Example:
            // budget 2200 with a 1000-character link gives room 480.
            val room = (budget - result.length) * 2 / 5
            if (room > 200) {
                fields["log"] = logExcerpt(facts, room).text
                result = qrUrl(fields)
                while (result.length > budget) {
                    val log = fields.getValue("log")
                    // An excerpt already at 40 characters or fewer is kept as is, even if the link
                    // is over budget.
                    if (log.length <= 40) break
                    fields["log"] = log.take(log.length * 3 / 4)
                    result = qrUrl(fields)
                }
            }
            return result
        }

        val quickFields = LinkedHashMap(builder)
        quickFields["what_happened"] = qrWhat
        quickFields["log"] = QUICK_LOG_NOTE
        var quick = trimWhat(quickFields, QUICK_URL_BUDGET)
        // If the attach-the-log note alone pushes the link over budget, it is dropped and the
        // narrative trimmed again; the result may still exceed QUICK_URL_BUDGET.
        if (quick.length > QUICK_URL_BUDGET) {
            quickFields.remove("log")
            quick = trimWhat(quickFields, QUICK_URL_BUDGET)
        }

        val short = shortUrl(SHORT_URL_BUDGET)
        val medium = shortUrl(MEDIUM_URL_BUDGET)

        val full = LinkedHashMap(builder)
        full["what_happened"] = clean(whatHappened(facts, brief = false, budget = 3750), facts.secrets)
        // The cap is on the encoded length, since that is what the link carries. Each pass keeps
        // three quarters plus an ellipsis.
        while (encode(full.getValue("what_happened")).length > 3750) {
            full["what_happened"] = full.getValue("what_happened").let { it.take(it.length * 3 / 4) } + "…"
        }
        // Room is what URL_BUDGET leaves after the link without a log field, less 5 characters.
        val room = URL_BUDGET - url(full).length - 5
        val excerpt = logExcerpt(facts, room)
        full["log"] = excerpt.text

        // QR text: title, form fields, digest and brief narrative, then as much log as fits.
        val textHead = buildString {
            appendLine(title)
            for ((key, value) in builder) if (key != "title") appendLine("${key.replace('_', ' ')}: $value")
            appendLine(digest)
            appendLine()
            // The QR text uses the brief narrative capped at 600 characters so the log still gets
            // space.
            appendLine(clean(whatHappened(facts, brief = true), facts.secrets).take(600))
        }
        // The excerpt measures encoded characters while the QR text is plain. The final take is
        // the only hard cap on QR_TEXT_BUDGET.
        val qrLog = logExcerpt(facts, (QR_TEXT_BUDGET - textHead.length).coerceAtLeast(0)).text
        val qrText = (textHead + "\n" + qrLog).take(QR_TEXT_BUDGET)

        return Report(title, full, url(full), short, quick, qrText, excerpt.lines, excerpt.omitted,
            medium)
    }

    // region title

    /** Issue title: engine, transport and the failure for a failed session, a generic title otherwise. */
    fun title(facts: Facts): String {
        val s = facts.session
        if (s != null && s.failed) {
            val parts = listOfNotNull(
                s.engine?.let(::engineName),
                when (s.transport) {
                    Transport.USB -> "USB"
                    Transport.WIRELESS -> "wireless"
                    null -> null
                }
            )
            // Prefer the phrase shown on screen over the enum name.
            val what = facts.problemTitle?.trim()?.trimEnd('.')?.takeIf(String::isNotEmpty)
                ?: s.problem?.name?.lowercase()?.replace('_', ' ')
                ?: "unknown problem"
            // Example: "CarPlay · wireless · couldn't connect: wifi timeout". Trailing periods of
            // the on-screen phrase are removed so the title does not end mid-punctuation.
            return (parts + "couldn't connect: $what").joinToString(" · ")
        }
        return "Report from Diagnostics"
    }

    /** Single-line summary of the session, hardware, Bluetooth and quirks. */
    fun digest(facts: Facts): String {
        val session = facts.session
        val device = facts.hardware
        val route = session?.let {
            listOfNotNull(
                it.engine?.let { engine -> if (engine == Engine.CARPLAY) "CP" else "AA" },
                it.transport?.name,
                it.path?.name
            ).joinToString("/").ifEmpty { null }
        }
        val failure = session?.let { if (it.failed) "failed" else "no-failure" }
        val problem = session?.problem?.let { "problem=$it" }
        // The reason is shown only when its name differs from the problem's, so the same word is
        // not repeated.
        val reason = session?.reason?.takeIf { it.name != session?.problem?.name }?.let { "reason=$it" }
        // stop is the last step of the engine's timeline, the point the session reached.
        val stop = session?.engine?.let { timeline(facts.log, it) }?.substringAfterLast(" · ")?.let { "stop=$it" }
        val ram = device?.let { "ram=${it.totalRamMb}MB${if (it.lowRamDevice) "(low)" else ""}" }
        val bluetooth = facts.stereoBluetooth?.let { "bt=${it.classification}" }
        val quirks = facts.quirkProfile?.let { "quirks=$it" }
        return "Digest: " + listOfNotNull(route, failure, problem, reason, stop, ram, bluetooth, quirks)
            .joinToString(" ")
    }

    // endregion

    // region form fields

    fun version(facts: Facts): String = "${facts.versionName} (${facts.versionCode})"

    fun screen(d: Device): String {
        val parts = mutableListOf(
            "${d.manufacturer} ${d.model} (hardware ${d.hardware}, board ${d.board})",
            "Android ${d.androidRelease} (SDK ${d.sdk})",
            "${d.widthPx}x${d.heightPx} px at ${d.densityDpi} dpi" +
                if (d.stableDensityDpi > 0 && d.stableDensityDpi != d.densityDpi)
                    " (panel ${d.stableDensityDpi} dpi)" else ""
        )
        // Example: 1920x1080 px at 240 dpi reports 1280x720 dp, since dp = px × 160 / dpi.
        return parts.joinToString(", ") + " = ${d.widthDp}x${d.heightDp} dp"
    }

    /** Phone model and OS version for the form, with a prompt for whatever is unknown. */
    fun phone(s: Session?): String? {
        if (s == null) return null
        val model = s.phoneModel?.let(::phoneLabel)
        val name = phoneLabel(s.phoneName)
        var phone: String? = null
        // A known engine always yields a label, falling back to a generic phone word with a prompt
        // for what is missing. Without an engine, only a known name produces one.
        when (s.engine) {
            Engine.CARPLAY -> {
                phone = model ?: name ?: "iPhone"
                phone += if (s.phoneOs == null) {
                    if (model == null) " (add its model and iOS version)" else " (add its iOS version)"
                } else ", iOS ${s.phoneOs}"
            }
            Engine.ANDROID_AUTO -> {
                phone = model ?: name ?: "Android phone"
                phone += s.phoneOs?.let { ", Android $it" } ?: " (add its Android version)"
            }
            null -> phone = name?.let { "$it (add its iOS or Android version)" }
        }
        return phone
    }

    /** Report-visible phone label: masked, without owner possessives, Apple default names cut to the device type. */
    fun phoneLabel(name: String?): String? {
        // The masked name loses any "[address]" token first, so a name that was only an address
        // ends up null.
        var safe = name?.trim()?.let(LogMasking::mask)?.replace("[address]", "")?.trim() ?: return null
        safe = safe.replace(POSSESSIVE_PREFIX, "").trim()
        APPLE_DEFAULT_NAME.find(safe)?.let { safe = it.groupValues[1] }
        return safe.ifEmpty { null }
    }

    /** The protocol the session ran on. */
    fun projection(s: Session?): String? = when (s?.engine) {
        Engine.CARPLAY -> PROJECTION_CARPLAY
        Engine.ANDROID_AUTO -> PROJECTION_ANDROID_AUTO
        null -> null
    }

    /** Form option for the session's connection; null without a transport. */
    fun connection(s: Session?): String? {
        val transport = s?.transport ?: return null
        // USB wins regardless of any wireless path left on the session.
        if (transport == Transport.USB) return CONNECTION_USB
        return when (s.path) {
            WirelessPath.WIFI_DIRECT -> CONNECTION_WIFI_DIRECT
            WirelessPath.CAR_HOTSPOT -> CONNECTION_CAR_HOTSPOT
            WirelessPath.SAME_WIFI -> CONNECTION_SAME_WIFI
            WirelessPath.HEADUNIT_SERVER -> CONNECTION_HEADUNIT_SERVER
            null -> CONNECTION_NOT_SURE
        }
    }

    // endregion

    // region what happened

    /**
     * Narrative for the what_happened field: what Home showed, then technical detail blocks kept by
     * priority within [budget]. brief=true shortens it to the newest session for the QR and quick links.
     */
    fun whatHappened(facts: Facts, brief: Boolean, budget: Int = Int.MAX_VALUE): String {
        // A failed session with no on-screen text adds no opening, only the technical blocks.
        val failed = facts.session?.failed == true
        val detail = listOfNotNull(facts.problemTitle?.trim(), facts.problemBody?.trim())
            .filter(String::isNotEmpty)
        val plain = buildString {
            if (failed && detail.isNotEmpty()) {
                val shown = (if (brief) detail.take(1) else detail)
                    .joinToString(" ") { if (it.last() in ".!?…") it else "$it." }
                append("Home said: ").append(shown).append("\n\n")
            } else if (!failed) {
                append("No failure on screen; reported from Diagnostics.\n")
                if (!brief) append(
                    "Please write below what you tried and what went wrong; without it the report cannot be acted on.\n"
                )
                append('\n')
            }
        }

        // Priority-tagged parts: lower numbers are kept first.
        val parts = mutableListOf<Pair<Int, String>>()
        // Older sessions get priority 4, so they are dropped first; the newest gets 0.
        val tracked = if (brief) facts.sessions.take(1) else facts.sessions
        tracked.forEachIndexed { index, session ->
            parts += (if (index == 0) 0 else 4) to
                sessionBlock(facts, session, brief, facts.sessions.size > 1 && index == 0)
        }
        if (!brief) facts.settings?.let { parts += 1 to "Settings: $it" }
        if (facts.stereoBluetooth != null) {
            parts += 2 to "Stereo Bluetooth: ${facts.stereoBluetooth.classification}" +
                if (brief) "" else " (${facts.stereoBluetooth.evidence})"
        }
        if (!brief) performance(facts)?.let { parts += 3 to it }

        val trailer = if (brief) "" else "\nWhat I did and what I expected (please fill in): "
        // Budget counts encoded characters. The header and trailer are reserved even if no block
        // is later kept.
        val reserved = encode(plain + "Technical detail:\n" + trailer).length
        var spent = reserved
        val keep = mutableSetOf<Int>()
        // Blocks are picked by priority but printed in their original order.
        for (index in parts.indices.sortedBy { parts[it].first }) {
            val cost = encode(parts[index].second + "\n").length
            // The newest session's block is kept even over budget.
            if (spent + cost <= budget || parts[index].first == 0) {
                spent += cost
                keep += index
            }
        }
        return buildString {
            append(plain)
            if (keep.isNotEmpty()) {
                append("Technical detail:\n")
                parts.forEachIndexed { index, (_, block) -> if (index in keep) appendLine(block) }
            }
            append(trailer)
        }.trimEnd()
    }

    /** One session: a header line with tag, engine, transport, outcome and time, then its detail lines. */
    private fun sessionBlock(facts: Facts, s: Session, brief: Boolean, labelled: Boolean): String {
        val time = s.atMillis?.let { timestamp(it, facts.timeZone) }
        val know = mutableListOf<String>()
        // Example header: "Session #s12 · CarPlay · WIRELESS WIFI_DIRECT · failed · 2024-…".
        know += listOfNotNull(
            s.sessionNumber?.let { "#s$it" },
            s.engine?.let(::engineName),
            listOfNotNull(s.transport?.name, s.path?.name).joinToString(" ").ifEmpty { null },
            if (s.failed) "failed" else "no failure",
            time
        )
        val header = "Session " + know.joinToString(" · ") +
            if (labelled) " (the form's fields above describe this one)" else ""

        val lines = listOfNotNull(
            if (s.phoneModel != null || s.phoneOs != null)
                "Phone: " + listOfNotNull(s.phoneModel, s.phoneOs?.let { "OS $it" }).joinToString(", ")
            else null,
            s.problem?.let { "LinkProblem: $it" },
            s.reason?.let { "FailureReason: $it" },
            s.detail?.takeIf(String::isNotBlank)?.let { "Engine detail: ${it.take(if (brief) 120 else 600)}" },
            if (brief) null else s.engine?.let { timeline(facts.log, it) }?.let { "Timeline: $it" }
        )
        return (listOf(header) + lines.map { "- $it" }).joinToString("\n")
    }

    /** The newest CarLink start line of the engine, null if there is none. */
    fun lastStart(log: List<LogLine>, engine: Engine): LogLine? = log.firstOrNull { line ->
        line.source == LogSource.CARLINK && START.find(line.text)?.groupValues?.get(1) == engine.name
    }

    /** Session number of a start line. */
    fun sessionNumber(start: LogLine): Int? =
        START.find(start.text)?.groupValues?.get(2)?.toIntOrNull()

    /** Steps of the engine's last session in time order, each with its offset from the start line. */
    fun timeline(log: List<LogLine>, engine: Engine): String? {
        val start = lastStart(log, engine) ?: return null
        val number = sessionNumber(start) ?: return null
        // The word boundary keeps #s12 from matching #s123.
        val tag = Regex("#s$number\\b")
        // A newer start line ends the session.
        val end = log
            .filter { it.source == LogSource.CARLINK && it.timeMillis > start.timeMillis && START.containsMatchIn(it.text) }
            .minOfOrNull { it.timeMillis } ?: Long.MAX_VALUE
        // Engine timing steps are only taken from the engine's own source, not the other engine's.
        val sameEngine = if (engine == Engine.CARPLAY) LogSource.CARPLAY else LogSource.ANDROID_AUTO
        // The log is newest first, so it is reversed to list steps in time order.
        val steps = log.asReversed()
            .filter { it.timeMillis >= start.timeMillis && it.timeMillis < end }
            .mapNotNull { line ->
                val milestone = when {
                    line.source == LogSource.CARLINK && tag.containsMatchIn(line.text) ->
                        tag.replace(line.text.removePrefix("CarLink: "), "").trim()
                            .let { if (it.length > 48) it.take(47) + "…" else it }
                    line.source == sameEngine -> TIMING_STEP.find(line.text)?.groupValues?.get(2) ?: return@mapNotNull null
                    else -> return@mapNotNull null
                }
                "$milestone +${line.timeMillis - start.timeMillis}ms"
            }
        if (steps.isEmpty()) return null
        // Only the newest MAX_STEPS steps are kept, after a leading "…" marking the cut.
        return (if (steps.size > MAX_STEPS) listOf("…") + steps.takeLast(MAX_STEPS) else steps)
            .joinToString(" · ")
    }

    /** At most this many timeline steps are listed. */
    private const val MAX_STEPS = 24

    const val PROJECTION_CARPLAY = "CarPlay"
    const val PROJECTION_ANDROID_AUTO = "Android Auto"

    // Option labels of the form's connection field; they must match the form exactly.
    const val CONNECTION_USB = "USB cable"
    const val CONNECTION_WIFI_DIRECT = "Wireless, Wi-Fi Direct (Automatic)"
    const val CONNECTION_CAR_HOTSPOT = "Wireless, car hotspot"
    const val CONNECTION_SAME_WIFI = "Wireless, same Wi-Fi network"
    const val CONNECTION_HEADUNIT_SERVER = "Wireless, head unit server (Android Auto)"
    const val CONNECTION_NOT_SURE = "Not sure"

    /** Trimmed value, or null when empty or `not_reported`. */
    private fun phoneFromLogKnown(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() && it != "not_reported" }

    /**
     * Phone model and OS from the newest peer line of [engine] at or after [sinceMillis]. The log is
     * newest first, so the scan stops at the first older line.
     */
    fun phoneFromLog(log: List<LogLine>, engine: Engine, sinceMillis: Long): Pair<String?, String?>? {
        for (line in log) {
            // The log is newest first, so the first line before sinceMillis ends the search.
            if (line.timeMillis < sinceMillis) return null
            when {
                engine == Engine.CARPLAY && line.source == LogSource.CARPLAY -> {
                    val match = IPHONE_PEER.find(line.text) ?: continue
                    // The newest peer line decides even when both values are unknown; the search
                    // does not go on to older lines.
                    return (phoneFromLogKnown(match.groupValues[1]) to phoneFromLogKnown(match.groupValues[2]))
                        .takeIf { it.first != null || it.second != null }
                }
                engine == Engine.ANDROID_AUTO && line.source == LogSource.ANDROID_AUTO -> {
                    val match = ANDROID_PEER.find(line.text) ?: continue
                    // The Android brand goes through phoneLabel so it is masked like a phone name.
                    return phoneLabel(phoneFromLogKnown(match.groupValues[1]))?.let { it to null }
                }
            }
        }
        return null
    }

    /** Hardware summary plus the newest log lines matching [PERFORMANCE], or null if there is nothing. */
    fun performance(facts: Facts): String? {
        val out = mutableListOf<String>()
        facts.hardware?.let {
            out += "Hardware: " + listOfNotNull(
                "RAM ${it.totalRamMb} MB" + if (it.lowRamDevice) " (low-RAM device)" else "",
                "${it.cpuCores} CPU cores" + if (it.cpuMaxMhz > 0) " up to ${it.cpuMaxMhz} MHz" else "",
                it.gpuRenderer?.let { gpu -> "GPU $gpu" }
            ).joinToString(", ")
        }
        val format = SimpleDateFormat("HH:mm:ss", Locale.US)
        format.timeZone = facts.timeZone
        for ((pattern, keep) in PERFORMANCE) {
            // Takes the newest matches, then reverses them so they print oldest first.
            facts.log.filter { pattern.containsMatchIn(it.text) }.take(keep).asReversed().forEach { line ->
                val text = line.text.substringAfter(" | ").let {
                    if (it.length > 170) it.take(169) + "…" else it
                }
                out += "${ConnectionLog.sourceTag(line.source)} ${format.format(Date(line.timeMillis))} $text"
            }
        }
        return out.takeIf(List<String>::isNotEmpty)?.joinToString("\n", prefix = "Performance:\n") { "- $it" }
    }

    // endregion

    // region log excerpt

    class Excerpt(val text: String, val lines: List<String>, val omitted: Int)

    /**
     * Fenced log excerpt within [room] encoded characters: sections in priority order, each line at
     * most once, repeated lines collapsed.
     */
    fun logExcerpt(facts: Facts, room: Int): Excerpt {
        /**
         * Exact duplicate lines are dropped before counting, so omitted counts distinct lines.
         */
        val log = facts.log.distinct()
        val zone = facts.timeZone
        val session = sessionTag(log)?.let { " #s$it" } ?: ""
        val sections = listOf(
            "last session$session, CarLink" to sessionLines(log),
            "engine errors and warnings, last 10 min" to log.filter {
                it.source != LogSource.CARLINK &&
                    it.timeMillis >= facts.nowMillis - ENGINE_PROBLEM_WINDOW_MILLIS && isFailureLine(it)
            },
            "timing" to log.filter { TIMING.containsMatchIn(it.text) },
            "latest lines" to log
        )
        val findings = "CarLink ${facts.versionName} log excerpt, ${timestamp(facts.nowMillis, zone)}; " +
            "CP = CarPlay, AA = Android Auto, CL = CarLink\n"
        val opener = "```text\n"
        val fence = "```"
        /**
         * The footer is charged with the full line count, its widest form; the printed count is
         * never larger, so the reserve always covers it.
         */
        var spent = encode(opener + findings + footer(log.size) + fence).length
        val placed = mutableSetOf<LogLine>()
        val groups = mutableListOf<Pair<String, List<Repeated>>>()
        var full = false
        for ((name, lines) in sections) {
            if (full) break
            val heading = "-- $name --\n"
            var headingSpent = false
            val picked = mutableListOf<Repeated>()
            // placed keeps a line claimed by an earlier section out of later ones.
            for (group in collapse(lines.filter { it !in placed })) {
                // A section heading is charged once, with the first group that fits.
                val cost = encode(format(group, facts.secrets, zone) + "\n").length +
                    if (headingSpent) 0 else encode(heading).length
                // The first group that does not fit ends the whole excerpt, even if smaller later
                // groups would still fit.
                if (spent + cost > room) {
                    full = true
                    break
                }
                spent += cost
                headingSpent = true
                placed += group.lines
                picked += group
            }
            if (picked.isNotEmpty()) groups += name to picked
        }

        // Groups are chosen in priority order; within a section they are printed in time order.
        val rendered = mutableListOf<String>()
        val omitted = log.size - placed.size
        val text = buildString {
            append(opener).append(findings)
            for ((name, picked) in groups) {
                append("-- ").append(name).append(" --\n")
                // Sorted ascending by each group's newest time, so a section reads in time order.
                for (group in picked.sortedBy { it.newest.timeMillis }) {
                    val line = format(group, facts.secrets, zone)
                    rendered += line
                    append(line).append('\n')
                }
            }
            append(footer(omitted)).append(fence)
        }
        return Excerpt(text, rendered, omitted)
    }

    private fun footer(omitted: Int): String = buildString {
        // Shown only when lines were left out.
        if (omitted > 0) appendLine("… $omitted more lines in the full log.")
        append("Full log: in CarLink open Settings › General › Diagnostics, tap Share log and send the file to this phone, then attach the file here (or tap Copy full log and paste it).\n")
    }

    class Repeated(val lines: List<LogLine>) {
        /**
         * collapse keeps input order inside each group, so with a newest-first log the first line
         * is the newest.
         */
        val newest get() = lines.first()
        val firstMillis get() = lines.minOf(LogLine::timeMillis)
        val lastMillis get() = lines.maxOf(LogLine::timeMillis)
    }

    /**
     * Lines repeat only if source, level and text all match; groups keep the order of their first
     * line.
     */
    fun collapse(lines: List<LogLine>): List<Repeated> = lines
        .groupBy { Triple(it.source, it.level, it.text) }
        .values.map(::Repeated)

    /** A collapsed group: its newest line, plus count and time span when it repeats. */
    fun format(group: Repeated, secrets: List<String>, zone: TimeZone): String {
        val line = format(group.newest, secrets, zone)
        if (group.lines.size == 1) return line
        val format = SimpleDateFormat("HH:mm:ss", Locale.US)
        format.timeZone = zone
        // Example: "… ×3 (12:00:01–12:04:10)", with the count and the span from oldest to newest.
        return line + " ×${group.lines.size} (${format.format(Date(group.firstMillis))}–${format.format(Date(group.lastMillis))})"
    }

    /** Session number of the newest tagged CarLink line. */
    fun sessionTag(log: List<LogLine>): Int? = log.firstNotNullOfOrNull { line ->
        line.takeIf { it.source == LogSource.CARLINK }
            ?.let { SESSION_TAG.find(it.text)?.groupValues?.get(1)?.toIntOrNull() }
    }

    /**
     * CarLink lines tagged with the session [sessionTag] names, within 30 minutes of its newest line.
     * Once the block has started, a line of a higher session number ends it.
     */
    fun sessionLines(log: List<LogLine>): List<LogLine> {
        // The tag comes from the newest tagged line, so the first tagged line always matches it
        // and sets the anchor.
        val tag = sessionTag(log) ?: return emptyList()
        val out = mutableListOf<LogLine>()
        var last: Long? = null
        for (line in log) {
            if (line.source != LogSource.CARLINK) continue
            val number = SESSION_TAG.find(line.text)?.groupValues?.get(1)?.toIntOrNull() ?: continue
            if (number == tag) {
                val anchor = last ?: line.timeMillis.also { last = it }
                // Lines of the session older than 30 minutes before its newest line end the block
                // via the break below.
                if (line.timeMillis >= anchor - 30 * 60 * 1000L) {
                    out += line
                    continue
                }
            } else if (number <= tag || last == null) continue
            // Reached by a stale line of the session or a higher session number once the block has
            // started.
            break
        }
        return out
    }

    private fun isFailureLine(line: LogLine) = line.isProblem || FAILURE_WORDS.containsMatchIn(line.text)

    /** One line: time, source, level and the first line of the masked message, capped at [MAX_LINE_CHARS]. */
    fun format(line: LogLine, secrets: List<String>, zone: TimeZone): String {
        val format = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        format.timeZone = zone
        val time = format.format(Date(line.timeMillis))
        val first = clean(line.text, secrets).lines().let { lines ->
            val head = lines.first()
            val more = if (lines.size > 1) " (+${lines.size - 1} lines in the full log)" else ""
            head + more
        }
        // Example: a 300-character message keeps 219 characters plus "…", 220 in all.
        val message = if (first.length > MAX_LINE_CHARS) first.take(MAX_LINE_CHARS - 1) + "…" else first
        // A line without a level shows '-' so the columns stay aligned.
        return "$time ${ConnectionLog.sourceTag(line.source)} ${line.level ?: '-'} $message"
    }

    /** Per-line message cap in the excerpt. */
    const val MAX_LINE_CHARS = 220

    // endregion

    /**
     * Masks [text]: generic masking, owner possessives, serial number values and the given secrets
     * (longest first); carriage returns are dropped.
     */
    fun clean(text: String, secrets: List<String>): String {
        // Generic masking runs first, then possessives are removed from what is left.
        var cleaned = LogMasking.mask(text).replace(POSSESSIVE, "")
        // Only the value is replaced; label and separator stay, as in "serial=[hidden]".
        cleaned = SERIAL.replace(cleaned) { "${it.groupValues[1]}${it.groupValues[2]}[hidden]" }
        // Secrets shorter than 4 characters are ignored. Longest first, so a secret containing a
        // shorter one is hidden whole.
        for (secret in secrets.filter { it.length >= 4 }.sortedByDescending(String::length)) {
            cleaned = cleaned.replace(secret, "[hidden]")
        }
        // Carriage returns are dropped so CRLF text splits on lines the same way as LF text.
        return cleaned.replace("\r", "")
    }

    // region URL

    /** The issue-form link wrapped in GitHub's login page, which returns to the form afterwards. */
    fun qrUrl(fields: Map<String, String>): String =
        "https://github.com/login?return_to=" + encode(url(fields).removePrefix("https://github.com"))

    fun url(fields: Map<String, String>): String = buildString {
        append(NEW_ISSUE).append("?template=").append(encode(TEMPLATE))
        // Keys are appended unencoded; they are form field ids. Field order follows the map's
        // insertion order.
        for ((key, value) in fields) append('&').append(key).append('=').append(encode(value))
    }

    /** application/x-www-form-urlencoded: UTF-8 bytes, space becomes '+'. */
    fun encode(value: String): String {
        val out = StringBuilder(value.length + 16)
        for (byte in value.encodeToByteArray()) {
            // Each UTF-8 byte is escaped on its own: "é" becomes "%C3%A9" and "…" becomes
            // "%E2%80%A6", 9 characters.
            val c = byte.toInt() and 0xFF
            when {
                c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code || c in '0'.code..'9'.code ||
                    c == '-'.code || c == '_'.code || c == '.'.code || c == '~'.code -> out.append(c.toChar())
                c == ' '.code -> out.append('+')
                else -> out.append('%').append(HEX[c shr 4]).append(HEX[c and 0xF])
            }
        }
        return out.toString()
    }

    private const val HEX = "0123456789ABCDEF"

    // endregion

    private fun timestamp(millis: Long, zone: TimeZone): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).apply { timeZone = zone }.format(Date(millis))

    private fun engineName(engine: Engine): String = when (engine) {
        Engine.CARPLAY -> "CarPlay"
        Engine.ANDROID_AUTO -> "Android Auto"
    }

}
