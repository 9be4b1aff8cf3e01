/*
 * Sets the census reference counts against the device's own counts and gives papers and
 * collections one verdict each; a missing census leaves both unknown.
 */
package com.bradania.zotero.library

import kotlin.math.abs

/** What the census says the library has, set against what this device holds. */
data class LibrarySyncCheck(
    val papers: Verdict = Verdict.Unknown,
    val collections: Verdict = Verdict.Unknown,
) {
    sealed interface Verdict {
        /** No reference count to compare against. */
        data object Unknown : Verdict
        data object Matches : Verdict
        /**
         * by is the absolute gap, so expected 10 against 7 and expected 7 against 10 both give
         * Off(3).
         */
        data class Off(val by: Int) : Verdict
    }

    /**
     * Unknown never counts as a gap; only a measured difference does.
     */
    val hasGap: Boolean
        get() = papers is Verdict.Off || collections is Verdict.Off

    companion object {
        fun of(census: LibraryCensus?, local: LibraryLocalCounts): LibrarySyncCheck {
            if (census == null) return LibrarySyncCheck()
            return LibrarySyncCheck(
                papers = verdict(census.expectedPapers(local.standalonePdfs), local.papers),
                collections = verdict(census.collections, local.collections),
            )
        }

        private fun verdict(expected: Int?, actual: Int): Verdict = when {
            expected == null -> Verdict.Unknown
            expected == actual -> Verdict.Matches
            else -> Verdict.Off(abs(expected - actual))
        }
    }
}
