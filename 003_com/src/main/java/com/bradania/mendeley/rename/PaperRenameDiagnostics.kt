package com.bradania.mendeley.rename

/**
 * Diagnostics for the rename loop: monotonic counters and per-file log lines for each rename
 * decision.
 *
 * Counters are stored under `bradania.rename.diag.*` keys in an injected [Counters] store.
 *
 * Log line formats:
 * ```
 * [rename] matched=<source> resolved=<source> outcome=<outcome> ms=<elapsed>
 * [rename] ! move failed · error=<type>
 * ```
 */
class PaperRenameDiagnostics(
    private val counters: Counters,
    private val log: (String) -> Unit,
) {

    /**
     * Key/value counter store — the only persistence dependency [PaperRenameDiagnostics] needs.
     */
    interface Counters {
        operator fun get(key: String): Int
        fun add(key: String, delta: Int)
        fun remove(key: String)
    }

    /** In-memory store. A missing counter reads as `0`. */
    class InMemoryCounters : Counters {
        private val values: HashMap<String, Int> = HashMap()
        override operator fun get(key: String): Int = values[key] ?: 0
        override fun add(key: String, delta: Int) {
            // A missing key starts at 0, so the first add of 1 stores 1. The sum is plain Int
            // addition and wraps past Int.MAX_VALUE.
            values[key] = get(key) + delta
        }
        override fun remove(key: String) {
            values.remove(key)
        }
    }

    /** An attempt's headline counter bucket. */
    enum class Outcome(val rawValue: String) {
        RENAMED("renamed"),
        UNCHANGED("unchanged"),
        UNIDENTIFIED("unidentified"),
    }

    // MARK: - Recording

    /**
     * Records one rename attempt: bumps [Outcome.RENAMED] / [Outcome.UNCHANGED] /
     * [Outcome.UNIDENTIFIED] plus the total `attempts`.
     * Logs a one-line summary including the matched source, resolved source, outcome, and
     * elapsed ms.
     */
    fun record(
        matched: PaperIdentifiers.Source?,
        resolved: PaperMetadataResolver.Source?,
        outcome: Outcome,
        elapsedMs: Long,
    ) {
        // Attempts is bumped once per call alongside exactly one outcome bucket, so attempts
        // always equals renamed + unchanged + unidentified unless the store is changed elsewhere.
        bump(ATTEMPTS_KEY)
        when (outcome) {
            Outcome.RENAMED -> bump(RENAMED_KEY)
            Outcome.UNCHANGED -> bump(UNCHANGED_KEY)
            Outcome.UNIDENTIFIED -> bump(UNIDENTIFIED_KEY)
        }

        // A null source prints as "none" in the log line.
        val matchedRaw = matched?.rawValue ?: "none"
        val resolvedRaw = resolved?.rawValue ?: "none"
        log(
            "[rename] matched=$matchedRaw resolved=$resolvedRaw " +
                "outcome=${outcome.rawValue} ms=$elapsedMs",
        )
    }

    /**
     * Records an on-disk move failure — bumps [MOVE_FAILURES_KEY] and logs the error's simple
     * class name.
     */
    fun recordMoveFailure(error: Throwable) {
        // Move failures are counted apart from attempts, so they do not show up in the attempts
        // breakdown.
        bump(MOVE_FAILURES_KEY)
        // Only the simple class name is logged, not the message, so each failure fits one short
        // line. Anonymous classes give an empty name here.
        log("[rename] ! move failed · error=${error::class.java.simpleName}")
    }

    /**
     * Adds [count] to the scan-skip counter; no-op when [count] is non-positive.
     */
    fun recordScanSkips(count: Int) {
        // Zero and negative counts return early, so the scan-skip counter never decreases through
        // this method.
        if (count <= 0) return
        counters.add(SCAN_SKIPS_KEY, count)
    }

    /**
     * Adapts this diagnostics recorder to the [PaperRenameService.Report] callback. An outcome
     * without a filename counts as unidentified, an unchanged one as unchanged, anything else
     * as renamed.
     */
    fun asReport(): PaperRenameService.Report = PaperRenameService.Report { matched, resolved, outcome, elapsed ->
        record(matched, resolved, if (outcome.filename == null) Outcome.UNIDENTIFIED else if (outcome.unchanged) Outcome.UNCHANGED else Outcome.RENAMED, elapsed)
    }

    /**
     * Renders the per-section lines the diagnostics report appends:
     * template tokens, network lookup, ASCII-only, watch-folder mode, attempts breakdown, fail
     * counts.
     */
    fun reportLines(settings: PaperRenameSettings, watchFolderMode: String): List<String> {
        val tokens = PaperFilenameTemplate(settings.template).tokens.map { it.rawValue }
        // With an empty template token list the line reads "template tokens: none" rather than
        // ending in an empty value.
        val tokensLine = if (tokens.isEmpty()) "none" else tokens.joinToString(", ")
        return listOf(
            "— rename —",
            "template tokens: $tokensLine",
            "network lookup: ${settings.networkLookup}",
            "ascii only: ${settings.asciiOnly}",
            "watch folder mode: $watchFolderMode",
            "attempts: ${counters.get(ATTEMPTS_KEY)} " +
                "(renamed ${counters.get(RENAMED_KEY)} · " +
                "unchanged ${counters.get(UNCHANGED_KEY)} · " +
                "unidentified ${counters.get(UNIDENTIFIED_KEY)})",
            "move failures: ${counters.get(MOVE_FAILURES_KEY)}",
            "scan skips: ${counters.get(SCAN_SKIPS_KEY)}",
        )
    }

    /** Clears every rename diagnostics counter. */
    fun resetCounters() {
        ALL_KEYS.forEach(counters::remove)
    }

    // MARK: - Helpers

    private fun bump(key: String) {
        counters.add(key, 1)
    }

    companion object {
        private const val ATTEMPTS_KEY = "bradania.rename.diag.attempts"
        private const val RENAMED_KEY = "bradania.rename.diag.renamed"
        private const val UNCHANGED_KEY = "bradania.rename.diag.unchanged"
        private const val UNIDENTIFIED_KEY = "bradania.rename.diag.unidentified"
        private const val MOVE_FAILURES_KEY = "bradania.rename.diag.moveFailures"
        private const val SCAN_SKIPS_KEY = "bradania.rename.diag.scanSkips"

        /**
         * Every counter key has to be listed here, or resetCounters leaves it in the store while
         * reportLines still prints its old value.
         */
        private val ALL_KEYS: List<String> = listOf(
            ATTEMPTS_KEY,
            RENAMED_KEY,
            UNCHANGED_KEY,
            UNIDENTIFIED_KEY,
            MOVE_FAILURES_KEY,
            SCAN_SKIPS_KEY,
        )
    }
}
