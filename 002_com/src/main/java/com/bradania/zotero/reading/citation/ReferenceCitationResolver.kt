package com.bradania.zotero.reading.citation

import com.bradania.zotero.library.LibraryCatalogDuplicateFinder
import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.translation.ReadingTranslationUnits
import com.bradania.mendeley.translation.TranslationText
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Resolves in-text citations to bibliography entries and those entries to loaded library items —
 * pure functions. No Android, no I/O: every input arrives as data, so the whole resolution —
 * boundary-merged entry assembly included — is exercisable without a runtime.
 *
 * The block reconstruction reuses [ReadingTranslationUnits]' seam logic instead of copying it, so
 * an entry split across blocks is joined by the same seam rules the translation layer uses.
 */
object ReferenceCitationResolver {

    /**
     * The parsed bibliography of one reading pass. [byNumber] keeps the FIRST entry claiming a
     * number when a document repeats a number.
     */
    data class Bibliography(
        val entries: List<ReferenceEntry>,
        val byNumber: Map<Int, ReferenceEntry>,
    ) {
        /**
         * Emptiness is judged by entries, not byNumber. Numbered entries that all share one number
         * still count as non-empty.
         */
        val isEmpty: Boolean get() = entries.isEmpty()
        val entryNumbers: Set<Int> get() = byNumber.keys

        companion object {
            val EMPTY = Bibliography(emptyList(), emptyMap())
        }
    }

    /** What the reader already holds about one block — the minimum the resolver needs. */
    data class ReferenceBlock(
        val id: String,
        val text: String?,
        val readingOrder: Int,
        val continuesEntry: Boolean = false,
    )

    /**
     * Groups REFERENCE blocks back into entries and parses them. A block that continues an entry is
     * appended to the previous run; each run is then joined and parsed.
     *
     * [lexicon] is only invoked when a multi-block run actually needs its seams cut, so an entry
     * that arrives whole never loads the corpus.
     */
    fun bibliographyOf(
        referenceBlocks: List<ReferenceBlock>,
        lexicon: () -> List<String> = { referenceBlocks.mapNotNull(ReferenceBlock::text) },
    ): Bibliography {
        val runs = mutableListOf<List<ReferenceBlock>>()
        // Sorting comes first because continuation is decided against the previous block in
        // reading order, not input order.
        for (block in referenceBlocks.sortedBy(ReferenceBlock::readingOrder)) {
            if (block.continuesEntry && runs.isNotEmpty()) {
                // Continuation appends to the most recent run. A continuation block that arrives
                // first, with no run yet, starts a run of its own instead of being dropped.
                runs[runs.lastIndex] = runs.last() + block
            } else {
                runs += listOf(block)
            }
        }
        // Resolved lazily: built only when the first multi-block run needs it.
        val seams by lazy(LazyThreadSafetyMode.NONE) { ReadingTranslationUnits.Seams(lexicon) }
        // A run whose text ends up null yields no entry, so every entry that was built has parsed
        // text. Its id is the first block's id.
        val entries = runs.mapNotNull { run ->
            val text = (if (run.size == 1) run.first().text
                else ReadingTranslationUnits.joined(run.map { it.id to it.text }, seams).text)
                ?: return@mapNotNull null
            ReferenceEntry.parse(blockId = run.first().id, text = text)
        }
        // An input with no parseable runs returns the shared EMPTY instance instead of building
        // new maps.
        if (entries.isEmpty()) return Bibliography.EMPTY

        val byNumber = mutableMapOf<Int, ReferenceEntry>()
        val numberedEntries = entries.filter { it.number != null }
        // The positional fallback applies only when no entry carries a number. A single numbered
        // entry switches the whole map to explicit numbers.
        if (numberedEntries.isEmpty()) {
            // A wholly unnumbered bibliography (alphabetical style) still answers positionally.
            entries.forEachIndexed { index, entry -> byNumber[index + 1] = entry }
        } else {
            // Only the first entry claiming a number is kept, so a repeated number never
            // overwrites an earlier entry. Unnumbered entries in a mixed list get no key at all.
            for (entry in numberedEntries) byNumber.putIfAbsent(entry.number!!, entry)
        }
        return Bibliography(entries = entries, byNumber = byNumber)
    }

    /** The estimator blocks the reader already loaded — REFERENCE blocks only, the estimator's boundary. */
    internal fun bibliography(blocks: List<DocumentStructureEstimator.Block>): Bibliography =
        bibliographyOf(
            referenceBlocks = blocks
                .filter { it.kind == DocumentStructureEstimator.BlockKind.REFERENCE }
                .map { ReferenceBlock(it.id, it.text, it.readingOrder, it.continuesEntry == true) },
            lexicon = { lexiconTexts(blocks.map { it.kind.wire to it.text }) },
        )

    /** The lexicon the reconstruction needs: the texts of blocks whose kind is in [LEXICON_KINDS],
     *  trimmed, with empty results dropped. */
    internal fun lexiconTexts(blocks: List<Pair<String, String?>>): List<String> =
        blocks.mapNotNull { (kind, text) ->
            if (text == null || kind !in LEXICON_KINDS) return@mapNotNull null
            // Whitespace-only texts trim to empty and are dropped, so they never enter the
            // lexicon.
            TranslationText.trimmed(text)?.takeIf(String::isNotEmpty)
        }

    /** The entries a citation resolves to, in marker order, unresolvable numbers dropped. */
    fun entries(citation: InTextCitation, bibliography: Bibliography): List<ReferenceEntry> =
        citation.numbers.mapNotNull(bibliography.byNumber::get)

    /** What a resolved reference leads to. */
    sealed class Outcome {
        /** The library carries it. */
        data class InLibrary(val match: LibraryCatalogDuplicateFinder.Match) : Outcome()

        /** An identity with no copy in the library: the key to look it up elsewhere. */
        data class NotInLibrary(val key: ExternalLookupKey) : Outcome()

        /** Too thin to identify — no action is offered. */
        data object Unmatchable : Outcome()
    }

    /** The identifiers of a reference that is not in the library. */
    data class ExternalLookupKey(val doi: String?, val arxiv: String?, val title: String?)

    /**
     * One entry, decided: unresolvable entries are [Outcome.Unmatchable]; otherwise the library is
     * searched by title, DOI and arXiv id.
     */
    fun outcome(entry: ReferenceEntry, documents: List<ZoteroClient.RemoteDocument>): Outcome {
        /**
         * The resolvability check happens before any library search, so thin entries never reach
         * the duplicate finder.
         */
        if (!entry.isResolvable) return Outcome.Unmatchable
        /**
         * A missing title is passed as an empty string. Matching can then still rely on the DOI or
         * arXiv id.
         */
        val match = LibraryCatalogDuplicateFinder.find(
            documents = documents,
            title = entry.title.orEmpty(),
            doi = entry.doi,
            arxiv = entry.arxiv,
        )
        if (match != null) return Outcome.InLibrary(match)
        /**
         * The key keeps whichever identifiers the entry has, and any of them may be null.
         */
        return Outcome.NotInLibrary(ExternalLookupKey(entry.doi, entry.arxiv, entry.title))
    }

    /** The outcomes of every resolvable entry a citation names, in marker order. */
    fun outcomes(
        citation: InTextCitation,
        bibliography: Bibliography,
        documents: List<ZoteroClient.RemoteDocument>,
    ): List<Pair<ReferenceEntry, Outcome>> = entries(citation, bibliography).map { entry ->
        entry to outcome(entry, documents)
    }

    /** Block kinds whose texts form the seam lexicon. */
    private val LEXICON_KINDS = setOf("paragraph", "heading", "caption", "reference")
}
