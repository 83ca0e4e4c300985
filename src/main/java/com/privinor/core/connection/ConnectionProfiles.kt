package com.privinor.core.connection

import android.content.Context
import com.privinor.core.core.Engine
import com.privinor.core.core.Transport
import com.privinor.core.detect.KnownPhones
import com.privinor.core.settings.WirelessPath
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-phone connection memory: outcomes and stage timings of previous
 * connection attempts, kept per (engine × phone) profile and persisted
 * through [Storage].
 *
 * - **Learned stage durations.** Recorded stage and whole-connect timings feed
 *   the watchdog deadline ([deadline]) and the usual time of a stage
 *   ([usualMillis]).
 * - **Per-path outcomes with failure kinds.** Every attempt records which
 *   wireless path won (or which failure kind ended it). [rankPaths] uses a
 *   smoothed success rate with a recency penalty to try the path this phone
 *   has succeeded on first.
 *
 * It also keeps a small **problem history** per phone, published with the
 * rest of the per-phone health through [health].
 *
 * Records are keyed by the phone address (or device name for USB, where there
 * is no address), see [keyOf].
 *
 * @param storage Persistence backend; [sharedPreferences] for production,
 *        [Storage.Memory] (the default) otherwise.
 * @param wallClock Wall-clock source for records.
 */
class ConnectionProfiles(
    private val storage: Storage = Storage.Memory(),
    private val wallClock: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * Pluggable persistence: one opaque text blob per instance. A blob with an
     * unknown header is ignored and the records start empty; it is overwritten
     * on the next write.
     */
    interface Storage {
        /** Returns the stored blob, or null when nothing is stored. */
        fun read(): String?

        /** Persists [text], replacing any previous blob. */
        fun write(text: String)

        /** In-memory storage. */
        class Memory(var text: String? = null) : Storage {
            override fun read(): String? = text
            override fun write(text: String) { this.text = text }
        }
    }

    class Profile(
        val key: String,
        val engine: Engine,
    ) {
        /**
         * Stored already sanitized; null until a usable name is seen.
         */
        var phoneName: String? = null
        /**
         * Set on every record call. It drives eviction and the most-recent-first health order.
         */
        var lastUsed: Long = 0

        /** Keyed by path name ("USB" for plain USB): most-recent-last ring buffers. */
        val outcomes = LinkedHashMap<String, ArrayDeque<AttemptOutcome>>()

        /** Stage durations, keyed `"$path/$stage"` (`"$path/TOTAL"` for whole connects). */
        val samples = LinkedHashMap<String, ArrayDeque<Long>>()

        /** Problem counters, keyed by kind. */
        val failures = LinkedHashMap<String, Int>()

        /** Recent problem events, oldest first, capped at [MAX_PROBLEMS]. */
        val problems = ArrayDeque<ProblemRecord>()
    }

    /** Per-phone health, most recently used first. */
    private val _health = MutableStateFlow<List<PhoneHealth>>(emptyList())
    // Republished at construction and after every save.
    val health: StateFlow<List<PhoneHealth>> = _health.asStateFlow()

    /** The health view for the phone behind [request] (matched exactly like [rankPaths]). */
    fun healthOf(request: SessionRequest): PhoneHealth? = profiles[keyOf(request)]?.let(::healthOf)

    /**
     * Forgets every profile learned for the phone at [phoneAddress], across all
     * engines, and persists when anything was removed.
     */
    fun forget(phoneAddress: String) {
        val id = KnownPhones.normalize(phoneAddress)
        // Every engine's entry must be removed, so the full map runs before any() checks the
        // results. Only address-keyed profiles match here; "usb:" name buckets and "self" keys
        // stay.
        val removed = Engine.entries.map { profiles.remove("${it.name}:$id") }.any { it != null }
        if (removed) save()
    }

    // ---- recording ----

    /** Record how long [stage] took on [path]. */
    fun recordStage(
        request: SessionRequest,
        path: WirelessPath?,
        stage: ProgressStage,
        millis: Long,
    ) {
        val profile = profile(request)
        profile.samples.push(sampleKey(pathName(path), stage), millis, MAX_SAMPLES)
        save()
    }

    /** Record a successful connect: the winning path, and the full-connect time. */
    fun recordSuccess(
        request: SessionRequest,
        path: WirelessPath?,
        millis: Long,
    ) {
        val profile = profile(request)
        // The same millis becomes a TOTAL sample, which feeds the whole-connect deadline.
        profile.outcomes.push(pathName(path), AttemptOutcome(wallClock(), ok = true, millis = millis), MAX_OUTCOMES)
        profile.samples.push(sampleKey(pathName(path), null), millis, MAX_SAMPLES)
        save()
    }

    /**
     * Record a failed attempt with its failure kind. Additionally appends a
     * problem record to the problem history.
     */
    fun recordFailure(
        request: SessionRequest,
        path: WirelessPath?,
        kind: String,
        stage: ProgressStage?,
        detail: String?,
    ) {
        val profile = profile(request)
        // millis is null for failures, so mapNotNull in healthOf keeps them out of the time
        // medians.
        profile.outcomes.push(
            pathName(path),
            AttemptOutcome(wallClock(), ok = false, millis = null, kind = kind, stage = stage?.let { normalize(it) }),
            MAX_OUTCOMES,
        )
        // A failure feeds both the outcome ring (ranking) and the problem history. recordProblem
        // feeds only the latter.
        problem(profile, path, stage, kind, detail)
        save()
    }

    /** Record a problem that does **not** count as a failed attempt. Feeds
     *  the problem history and counters only. */
    fun recordProblem(
        request: SessionRequest,
        path: WirelessPath?,
        stage: ProgressStage?,
        kind: String,
        detail: String?,
    ) {
        problem(profile(request), path, stage, kind, detail)
        save()
    }

    private fun problem(
        profile: Profile,
        path: WirelessPath?,
        stage: ProgressStage?,
        kind: String,
        detail: String?,
    ) {
        profile.failures[kind] = (profile.failures[kind] ?: 0) + 1
        profile.problems.addLast(
            ProblemRecord(
                atMillis = wallClock(),
                path = pathName(path),
                stage = stage?.let { normalize(it) },
                kind = kind,
                detail = sanitize(detail),
            ),
        )
        // Only the newest MAX_PROBLEMS records are kept, but the counter above was incremented
        // before trimming.
        while (profile.problems.size > MAX_PROBLEMS) profile.problems.removeFirst()
    }

    // ---- deadlines ----

    /**
     * The watchdog deadline for [stage] on this phone, computed from its
     * samples within the stage's bounds (see [AdaptiveDeadlines.deadline]).
     */
    fun deadline(
        request: SessionRequest,
        path: WirelessPath?,
        stage: ProgressStage?,
    ): Long {
        val bounds = AdaptiveDeadlines.bounds(stage, request.transport)
        return AdaptiveDeadlines.deadline(samples(request, path, stage), bounds)
    }

    /**
     * The phone's usual time for [stage]: the median of its samples, or null
     * while fewer than three samples exist.
     */
    fun usualMillis(
        request: SessionRequest,
        path: WirelessPath?,
        stage: ProgressStage?,
    ): Long? {
        val samples = samples(request, path, stage)
        // Below three samples the median is reported as unknown.
        return if (samples.size >= 3) AdaptiveDeadlines.median(samples) else null
    }

    // ---- ranking ----

    /**
     * Order [candidates] by this phone's per-path score, keeping the given
     * order on ties. Without a profile the order is unchanged.
     */
    fun rankPaths(
        request: SessionRequest,
        candidates: List<WirelessPath>,
    ): List<WirelessPath> {
        if (candidates.size < 2) return candidates
        val profile = profiles[keyOf(request)] ?: return candidates
        return candidates
            .withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<WirelessPath>> { score(profile, it.value) }
                    .thenBy { it.index },
            )
            .map { it.value }
    }

    /**
     * Smoothed success rate with a recency penalty (Laplace smoothing): two
     * pseudo-attempts, one of them a success, start every path at 0.5.
     *
     * Only successes and outcomes marked as a [AttemptOutcome.pathFault]
     * participate. With fewer than two of them the neutral score keeps the
     * engine's own order.
     */
    private fun score(
        profile: Profile,
        path: WirelessPath,
    ): Double {
        // A failed outcome only lowers the score when it is marked as a path fault. Other failures
        // do not count against the path.
        val judged = profile.outcomes[path.name].orEmpty().filter { it.ok || it.pathFault }
        if (judged.size < 2) return NEUTRAL

        val successes = judged.count { it.ok }
        // Example: 3 wins in 4 judged attempts gives (3+1)/(4+2) ≈ 0.67. 1 win in 4 with the last
        // two failed gives 2/6 − 0.25 ≈ 0.08.
        val rate = (successes + 1.0) / (judged.size + 2.0)
        // Recency: a flat penalty when the last two judged attempts both failed.
        val lastTwo = judged.takeLast(2)
        val penalty = if (lastTwo.none { it.ok }) RECENT_FAILURE_PENALTY else 0.0
        return rate - penalty
    }

    // ---- internals ----
    // Keyed by [keyOf]: "engine:address", "engine:usb:name" without an
    // address, or "engine:self".
    private val profiles = LinkedHashMap<String, Profile>()

    init {
        // A failing read or decode leaves whatever records were parsed and never stops
        // construction. publish still runs, so health reflects the stored state before any write.
        runCatching { storage.read()?.let { decode(it) } }
        publish()
    }

    /**
     * The request's sample bucket: exact path and stage; with fewer than three
     * samples and a non-USB transport, widened to the stage's samples on every
     * wireless path.
     */
    private fun samples(
        request: SessionRequest,
        path: WirelessPath?,
        stage: ProgressStage?,
    ): List<Long> {
        val profile = profiles[keyOf(request)] ?: return emptyList()
        val key = sampleKey(pathName(path), stage?.let { normalize(it) })
        val own = profile.samples[key].orEmpty().toList()
        // This uses the same three-sample minimum as usualMillis. Below it, this path's own
        // samples are too few to trust alone.
        if (own.size >= 3) return own
        // Fold in every wireless path's samples for this stage; [USB] samples
        // are left out so a wireless deadline never inherits the local path's.
        if (request.transport == Transport.USB) return own
        // A null stage is the whole-connect bucket, TOTAL, just as in sampleKey.
        val stageName = stage?.let { normalize(it) }?.name ?: TOTAL
        val suffix = "/$stageName"
        return profile.samples
            .filterKeys { it.endsWith(suffix) && !it.startsWith("$USB/") }
            .values
            .flatten()
    }

    private fun profile(request: SessionRequest): Profile {
        val key = keyOf(request)
        // The engine is fixed when the profile is created. The key already encodes it.
        val profile = profiles.getOrPut(key) { Profile(key, request.engine) }
        profile.lastUsed = wallClock()
        // A null name, or one that is blank after sanitizing, keeps the previously stored name.
        request.phoneName?.let(::sanitize)?.let { profile.phoneName = it }
        // Profiles only grow by one per call, so dropping the least recently used one puts the
        // count back at MAX_PROFILES. The profile just touched is never evicted; if it happens to
        // have the oldest lastUsed, nothing is removed this time and the map stays one over the
        // cap.
        if (profiles.size > MAX_PROFILES) {
            profiles.values
                .minByOrNull { it.lastUsed }
                ?.takeIf { it !== profile }
                ?.let { profiles.remove(it.key) }
        }
        return profile
    }

    private fun save() {
        // A failed write is swallowed. Memory and health still update, and the next save writes
        // the whole blob again.
        runCatching { storage.write(encode()) }
        publish()
    }

    // ---- health view ----

    /** Most-recently-used-first health rows for every known phone. */
    private fun publish() {
        _health.value = profiles.values.sortedByDescending { it.lastUsed }.map(::healthOf)
    }

    private fun healthOf(profile: Profile): PhoneHealth {
        val paths =
            profile.outcomes.map { (name, ring) ->
                val wins = ring.count { it.ok }
                val medianWin = AdaptiveDeadlines.median(ring.filter { it.ok }.mapNotNull { it.millis })
                PathHealth(name, ring.size, wins, medianWin, ring.lastOrNull()?.ok)
            }
        val all = profile.outcomes.values.flatten()
        val wins = all.count { it.ok }
        // Only paths with at least one win qualify, and the highest smoothed rate wins. On equal
        // rates the smaller median time wins, because of the descending tiebreak inside maxWith. A
        // path without a median ranks as slowest.
        val fastest =
            paths
                .filter { it.successes > 0 }
                .maxWithOrNull(
                    compareBy<PathHealth> { (it.successes + 1.0) / (it.attempts + 2.0) }
                        .thenByDescending { it.medianTimeToPictureMillis ?: Long.MAX_VALUE },
                )
        return PhoneHealth(
            key = profile.key,
            engine = profile.engine,
            phoneName = profile.phoneName,
            attempts = all.size,
            successes = wins,
            successRate = if (all.isEmpty()) null else wins.toFloat() / all.size,
            medianTimeToPictureMillis = AdaptiveDeadlines.median(all.filter { it.ok }.mapNotNull { it.millis }),
            bestPath = fastest?.path,
            paths = paths,
            lastProblems = profile.problems.reversed().take(HEALTH_PROBLEMS),
        )
    }

    // ---- persistence: a versioned line blob ----
    // Format: line 1 is the version header; every other line is one
    // tab-separated record in fixed positions — P (profile), then its O
    // (outcome), S (samples), F (failure count) and R (problem) records.
    // Readers ignore unknown trailing fields.

    internal fun encode(): String {
        val out = StringBuilder()
        out.append(HEADER).append('\n')
        // Each profile's P line must come before its O/S/F/R lines, because decode hangs them on
        // the latest P.
        for (profile in profiles.values) {
            out
                .append(
                    listOf(
                        "P",
                        profile.key,
                        profile.engine.name,
                        clean(profile.phoneName),
                        profile.lastUsed.toString(),
                    ).joinToString(TAB),
                ).append('\n')
            for ((path, ring) in profile.outcomes) {
                for (outcome in ring) {
                    out
                        .append(
                            listOf(
                                "O",
                                path,
                                outcome.atMillis.toString(),
                                if (outcome.ok) "1" else "0",
                                outcome.millis?.toString() ?: NONE,
                                outcome.kind ?: NONE,
                                outcome.stage?.name ?: NONE,
                            ).joinToString(TAB),
                        ).append('\n')
                }
            }
            for ((key, ring) in profile.samples) {
                out
                    .append(
                        listOf("S", key, ring.joinToString(",")).joinToString(TAB),
                    ).append('\n')
            }
            for ((kind, count) in profile.failures) {
                out
                    .append(
                        listOf("F", kind, count.toString()).joinToString(TAB),
                    ).append('\n')
            }
            for (problem in profile.problems) {
                out
                    .append(
                        listOf(
                            "R",
                            problem.atMillis.toString(),
                            problem.path,
                            problem.stage?.name ?: NONE,
                            problem.kind,
                            clean(problem.detail),
                        ).joinToString(TAB),
                    ).append('\n')
            }
        }
        return out.toString()
    }

    private fun decode(text: String) {
        val lines = text.lines()
        // A blob without this exact header is dropped whole. The profiles stay empty and the next
        // save overwrites it.
        if (lines.firstOrNull() != HEADER) return
        var current: Profile? = null
        // Records attach to the most recent P line, so any lines before the first P are ignored.
        for (line in lines.drop(1)) {
            // A line without a tab yields one field, so indexing past it throws and the line is
            // skipped.
            val f = line.split(TAB)
            // Covers missing fields, bad numbers and unknown enum names. The trailing empty line
            // that encode leaves matches no branch.
            runCatching {
                when (f[0]) {
                    "P" -> {
                        current =
                            Profile(f[1], Engine.valueOf(f[2])).also {
                                // sanitize never returns the "-" placeholder itself, so reading
                                // "-" here always means the name was absent.
                                it.phoneName = f[3].takeIf { name -> name != NONE }
                                it.lastUsed = f[4].toLong()
                                // If a key appears twice, the later profile replaces the earlier
                                // one.
                                profiles[it.key] = it
                            }
                    }

                    "O" ->
                        current?.outcomes?.push(
                            f[1],
                            AttemptOutcome(
                                atMillis = f[2].toLong(),
                                ok = f[3] == "1",
                                millis = if (f[4] == NONE) null else f[4].toLong(),
                                kind = if (f[5] == NONE) null else f[5],
                                stage = stageOf(f[6]),
                            ),
                            MAX_OUTCOMES,
                        )

                    "S" ->
                        current?.let { profile ->
                            f[2].split(',').filter(String::isNotEmpty).forEach {
                                // Pushing each value through the ring applies MAX_SAMPLES again,
                                // even if the stored blob holds more.
                                profile.samples.push(f[1], it.toLong(), MAX_SAMPLES)
                            }
                        }

                    "F" -> current?.failures?.put(f[1], f[2].toInt())

                    "R" ->
                        current?.let { profile ->
                            profile.problems.addLast(
                                ProblemRecord(
                                    atMillis = f[1].toLong(),
                                    path = f[2],
                                    stage = stageOf(f[3]),
                                    kind = f[4],
                                    detail = if (f[5] == NONE) null else f[5],
                                ),
                            )
                        }
                }
            }
            // A malformed line is skipped, not fatal: partial history beats no history.
        }
    }

    /** Parses a persisted stage name; `-` and names this build doesn't know read as null. */
    private fun stageOf(name: String): ProgressStage? = if (name == NONE) null else runCatching { ProgressStage.valueOf(name) }.getOrNull()

    // Absent or empty-after-sanitize text is written as the "-" placeholder.
    private fun clean(text: String?): String = sanitize(text) ?: NONE

    /**
     * Bound and flatten a phone-supplied string before it is persisted.
     *
     * - Tabs/newlines out: the encoder is tab-separated, one record per line, so
     *   a hostile name must not forge records.
     * - Length capped at [MAX_DETAIL].
     */
    private fun sanitize(text: String?): String? =
        text
            ?.replace(Regex("[\\t\\r\\n]+"), " ")
            ?.trim()
            ?.take(MAX_DETAIL)
            ?.takeIf { it.isNotEmpty() && it != NONE }

    private fun <T> LinkedHashMap<String, ArrayDeque<T>>.push(
        key: String,
        value: T,
        max: Int,
    ) {
        val ring = getOrPut(key) { ArrayDeque() }
        ring.addLast(value)
        // Example: the 16th sample under one key drops the oldest, keeping 15.
        while (ring.size > max) ring.removeFirst()
    }

    companion object {
        /** Blob format version; decode ignores a blob with any other header
         *  (see [Storage]). */
        private const val HEADER = "carlink-profiles 1"
        /**
         * Tab-separated, one record per line. sanitize strips tabs and newlines from
         * phone-supplied text so it cannot split fields or records.
         */
        private const val TAB = "\t"
        private const val NONE = "-"

        /** Persisted strings end up on screen: cap them. */
        private const val MAX_DETAIL = 200

        /**
         * Beyond this many profiles, the least recently used one is evicted on the next profile()
         * call.
         */
        const val MAX_PROFILES = 16
        /**
         * This cap applies per path.
         */
        const val MAX_OUTCOMES = 20
        /**
         * This cap applies per "$path/$stage" key.
         */
        const val MAX_SAMPLES = 15

        /** Don't keep unbounded problem history: latest N events per phone
         *  (the `failures` counters still count them all). */
        const val MAX_PROBLEMS = 12

        /** How many latest problems a [PhoneHealth] carries. */
        const val HEALTH_PROBLEMS = 5

        /** Score for paths with fewer than two judged attempts: keeps preference order. */
        private const val NEUTRAL = 0.5

        /** Subtracted from a path's score when its last two judged attempts both failed. */
        private const val RECENT_FAILURE_PENALTY = 0.25

        /** Path name recorded for plain USB connects (no wireless path). */
        const val USB = "USB"

        /**
         * A null path means a plain USB connect, recorded under "USB".
         */
        fun pathName(path: WirelessPath?): String = path?.name ?: USB

        private fun sampleKey(
            path: String,
            stage: ProgressStage?,
        ): String = "$path/${stage?.let { normalize(it) }?.name ?: TOTAL}"

        private const val TOTAL = "TOTAL"

        /**
         * Folds [ProgressStage.PHONE_NOT_ANSWERING] into
         * [ProgressStage.WAITING_FOR_PHONE], so both share one sample bucket and
         * are recorded under the same stage.
         */
        fun normalize(stage: ProgressStage): ProgressStage =
            when (stage) {
                ProgressStage.PHONE_NOT_ANSWERING -> ProgressStage.WAITING_FOR_PHONE
                else -> stage
            }

        /**
         * Stable key for [request]'s (engine × phone) profile.
         *
         * Address-keyed when known; otherwise a name-keyed `usb:<name>` bucket
         * (`usb:phone` without a usable name). A [SessionRequest.selfMode]
         * request is phone-less and collapses to one engine-scoped key.
         */
        fun keyOf(request: SessionRequest): String {
            // Self mode ignores both address and name, so every self session of one engine shares
            // a single profile.
            if (request.selfMode) return "${request.engine.name}:self"
            // Names are whitespace-collapsed and lowercased, so "Pixel  7" and "pixel 7" share a
            // bucket. A missing or blank name falls back to "usb:phone".
            val id =
                request.phoneAddress?.let(KnownPhones::normalize)
                    ?: "usb:" + (
                        request.phoneName?.replace(Regex("\\s+"), " ")?.trim()?.lowercase()
                            ?.takeIf { it.isNotBlank() } ?: "phone"
                        )
            return "${request.engine.name}:$id"
        }

        /**
         * The persistent store: one private SharedPreferences file
         * (`carlink_connection_profiles.xml`) holding the blob under one key.
         */
        fun sharedPreferences(context: Context): ConnectionProfiles {
            val prefs =
                context.applicationContext.getSharedPreferences("carlink_connection_profiles", Context.MODE_PRIVATE)
            return ConnectionProfiles(
                object : ConnectionProfiles.Storage {
                    override fun read(): String? = prefs.getString("profiles", null)

                    override fun write(text: String) {
                        // apply() commits asynchronously, so write returns before the data reaches
                        // disk.
                        prefs.edit().putString("profiles", text).apply()
                    }
                },
            )
        }
    }
}
