package com.bradania.mendeley.reading

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.rename.TitleSimilarity
import org.json.JSONObject

/**
 * Connects an in-text citation to its reference-list entry and reports whether
 * that reference is already in the library.
 *
 * Citations are paired with entries by their printed number, or by position in
 * the list when the bibliography carries no numbers. Whether a reference is
 * "in library" is judged by a shared DOI/arXiv id, else by a title match against
 * the given documents (see [outcome]).
 */
object ReferenceCitationResolver {

    /** The whole bibliography as one list, indexed by ordinal. */
    class Bibliography(val entries: List<ReferenceEntry>, val byNumber: Map<Int, ReferenceEntry>) {
        val isEmpty: Boolean get() = entries.isEmpty()

        companion object {
            val EMPTY = Bibliography(emptyList(), emptyMap())
        }
    }

    /**
     * Flattens the structured AST's reference blocks (in reading order) into one
     * bibliography and indexes each entry by its printed ordinal.
     */
    fun bibliography(ast: JSONObject): Bibliography {
        val blocks = ast.optJSONArray("blocks") ?: return Bibliography.EMPTY
        val perBlock = ArrayList<Pair<Int, List<ReferenceEntry>>>()
        for (i in 0 until blocks.length()) {
            val b = blocks.optJSONObject(i) ?: continue
            if (b.optString("kind") != "reference") continue
            val text = b.optString("text")
            if (text.isBlank()) continue
            perBlock.add(b.optInt("readingOrder", i) to ReferenceEntry.parseAll(b.optString("id"), text))
        }
        // Blocks are ordered by readingOrder, with the array index as the fallback, before
        // flattening, so the bibliography follows reading order and not JSON order.
        val entries = perBlock.sortedBy { it.first }.flatMap { it.second }
        // Returns the shared EMPTY instance, so callers can test isEmpty without a fresh
        // allocation.
        if (entries.isEmpty()) return Bibliography.EMPTY
        val byNumber = LinkedHashMap<Int, ReferenceEntry>()
        val numbered = entries.filter { it.number != null }
        // Numbering is all-or-nothing: if even one entry has a printed number, unnumbered entries
        // get no byNumber key and can't be reached by a citation.
        if (numbered.isEmpty()) {
            // No printed numbers, so treat the list as sequential —
            // citation `k` is the k-th entry.
            entries.forEachIndexed { idx, e -> byNumber[idx + 1] = e }
        } else {
            // First occurrence of a number wins.
            for (e in numbered) {
                val n = e.number ?: continue
                byNumber.putIfAbsent(n, e)
            }
        }
        return Bibliography(entries, byNumber)
    }

    /** The reference entries a citation points to (unmatched ordinals omitted). */
    fun entries(citation: InTextCitation, bibliography: Bibliography): List<ReferenceEntry> =
        citation.numbers.mapNotNull { bibliography.byNumber[it] }

    /** Whether a reference is already in the library, with the matched file if so. */
    sealed interface Outcome {
        /** Matched to a document already in the library. */
        data class InLibrary(val document: MendeleyClient.RemoteDocument, val byIdentifier: Boolean) : Outcome

        /** Resolvable but not found in the library. */
        data class NotInLibrary(val title: String?) : Outcome

        /** Entry that cannot be resolved at all. */
        data object Unmatchable : Outcome
    }

    /**
     * Judges a resolved [entry] against the [documents]: a shared DOI/arXiv id
     * outranks a title match.
     */
    fun outcome(
        entry: ReferenceEntry,
        documents: List<MendeleyClient.RemoteDocument>,
    ): Outcome {
        // Checked first, so an unresolvable entry never reaches the identifier or title checks,
        // even when it carries a DOI.
        if (!entry.isResolvable()) return Outcome.Unmatchable
        entry.doi?.let { doi ->
            documents.firstOrNull { it.doi?.lowercase() == doi }?.let { return Outcome.InLibrary(it, true) }
        }
        entry.arxiv?.let { arx ->
            documents.firstOrNull { it.arxiv?.lowercase() == arx }?.let { return Outcome.InLibrary(it, true) }
        }
        entry.title?.let { title ->
            val want = TitleSimilarity.normalize(title)
            // Titles that normalize to fewer than 4 characters are too short to match reliably, so
            // neither side is compared and the result is NotInLibrary.
            if (want.length >= 4) {
                val wantTokens = want.split(' ').filter { it.isNotEmpty() }.toSet()
                // Title match needs a score of at least 0.86; on equal scores the later document wins.
                var best: MendeleyClient.RemoteDocument? = null
                // Starting at the threshold instead of 0.0 means a document must score at least
                // 0.86 to be taken at all, and each later acceptance raises the bar to its own
                // score.
                var bestScore = 0.86
                for (d in documents) {
                    val n = TitleSimilarity.normalize(d.title)
                    if (n.length < 4) continue
                    val score = TitleSimilarity.score(wantTokens, n.split(' ').filter { it.isNotEmpty() }.toSet())
                    if (score >= bestScore) {
                        best = d
                        bestScore = score
                    }
                }
                best?.let { return Outcome.InLibrary(it, false) }
            }
        }
        return Outcome.NotInLibrary(entry.title)
    }

    /** Judges every reference a citation points to (order preserved). */
    fun outcomes(
        citation: InTextCitation,
        bibliography: Bibliography,
        documents: List<MendeleyClient.RemoteDocument>,
    ): List<Pair<ReferenceEntry, Outcome>> =
        entries(citation, bibliography).map { it to outcome(it, documents) }
}
