/*
 * Holds the limits and pure helpers the remote-translation sweep uses: which papers to read next,
 * which translation units still need work from elsewhere, and how to name a rejected translation
 * in logs. dueOrder and wantedKeys take all their inputs as arguments, including the ledger, the
 * current time and the shared entries, so the same input always gives the same output.
 */
package com.bradania.desktop.plugin

import com.bradania.zotero.translation.ReadingTranslationUnit
import com.bradania.zotero.translation.TranslationChecks
import com.bradania.mendeley.translation.TranslationLanguageGate
import com.bradania.mendeley.translation.TranslationShareAdoption

/**
 * Pure decision logic for the remote-translation resident. It reads no host, clock or disk
 * state of its own.
 */
internal object RemoteJobsRules {

    /** How often the resident sweeps. */
    const val SWEEP_INTERVAL_MS = 10 * 60_000L

    /** Papers a sweep will try to read. */
    const val DOCS_PER_SWEEP = 25

    /** Units one sweep may handle across all papers. */
    const val UNITS_PER_SWEEP = 200

    /** How long a paper whose contributors have nothing is left alone. */
    const val EMPTY_BACKOFF_HOURS = 6L

    /** The codes of the on-device target languages. */
    fun openCodes(): List<String> = TranslationLanguageGate.onDeviceLanguages.map { it.code }

    /** Name the check that refused a translation, without the contributor's text. */
    fun rejectionWord(rejection: TranslationChecks.Rejection): String = when (rejection) {
        // Only the check's name is returned, so no contributor text reaches a log or a phone.
        TranslationChecks.Rejection.INVENTED_MARKUP -> "markup"
        TranslationChecks.Rejection.REPETITION -> "repetition"
        TranslationChecks.Rejection.ECHO -> "echo"
    }

    /**
     * Order the papers one pass reads: only those that are due, never-read first (most recently
     * modified first), then the longest untouched.
     */
    fun <P> dueOrder(
        papers: List<P>,
        ledger: RemoteJobsLedger,
        now: Long,
        key: (P) -> String,
        modified: (P) -> Long,
    ): List<P> {
        // A paper with no scheduled next read counts as due; one is due once its next time is at
        // or before now.
        val due = papers.filter { paper -> ledger.nextAt(key(paper))?.let { next -> next <= now } ?: true }
        // Example: take now = 100 and four papers: A (next 50, checked 10), B (no next time, never
        // checked), C (next 200) and D (next 90, checked 5). C is not yet due and B is fresh,
        // while A and D have been seen. The order is therefore B, D, A.
        val (fresh, seen) = due.partition { ledger.checkedAt(key(it)) == null }
        // The null fallback to 0 only satisfies the type, since every paper in seen has a check
        // time.
        return fresh.sortedByDescending(modified) + seen.sortedBy { ledger.checkedAt(key(it)) ?: 0L }
    }

    /**
     * The units this library still needs from the fleet: the requested keys minus the keys of
     * units that can already be adopted from the shared entries.
     */
    fun wantedKeys(
        requested: Set<String>,
        entries: Map<String, TranslationShareAdoption.SharedEntry>,
        units: List<ReadingTranslationUnit>,
        keyOf: (String) -> String,
    ): Set<String> {
        // If two units share an id, the last one's key wins.
        val keyById = units.associate { it.id to keyOf(it.text) }
        // The keys of adoptable are looked up as unit ids in keyById, which turns them back into
        // text keys. Example: requested {k1, k2}, with one adoptable unit whose text maps to k1,
        // leaves {k2}.
        val have = TranslationShareAdoption
            .adoptable(entries, units, keyOf)
            .keys
            .mapNotNullTo(HashSet()) { keyById[it] }
        // Adoptable units whose id is not among the given units are dropped from have, so their
        // keys stay wanted.
        return requested - have
    }
}
