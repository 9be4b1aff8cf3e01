package com.bradania.zotero.library

import com.bradania.mendeley.rename.TitleSimilarity
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Finds the document already in the catalog that a capture would duplicate:
 * by DOI first, then by arXiv id, then by the most similar title.
 */
object LibraryCatalogDuplicateFinder {

    sealed class Match {
        abstract val document: ZoteroClient.RemoteDocument

        /** Matched by an identifier of the given [kind]. */
        data class Identifier(
            override val document: ZoteroClient.RemoteDocument,
            val kind: Kind
        ) : Match()

        /** Matched by title similarity, with its [score]. */
        data class TitleNear(
            override val document: ZoteroClient.RemoteDocument,
            val score: Double
        ) : Match()

        enum class Kind { DOI, ARXIV }
    }

    /** Minimum title similarity score that counts as a match. */
    const val TITLE_THRESHOLD = 0.86

    fun find(
        documents: List<ZoteroClient.RemoteDocument>,
        title: String,
        doi: String?,
        arxiv: String?,
        excludingId: String? = null
    ): Match? {
        // The document being edited is excluded so it cannot match itself; a null id excludes only
        // documents whose id is null.
        val candidates = documents.filter { it.id != excludingId }
        // A null DOI never matches, even against documents whose DOI is also null.
        candidates.firstOrNull { doi != null && it.doi == doi }
            ?.let { return Match.Identifier(it, Match.Kind.DOI) }
        candidates.firstOrNull { arxiv != null && it.arxiv == arxiv }
            ?.let { return Match.Identifier(it, Match.Kind.ARXIV) }

        // Both sides are normalized the same way before scoring.
        val needle = TitleSimilarity.normalize(title)
        // Titles this short are too weak to compare.
        if (needle.length < 4) return null
        var best: Match.TitleNear? = null
        for (document in candidates) {
            val score = TitleSimilarity.score(needle, TitleSimilarity.normalize(document.title))
            // Strictly greater keeps the earliest document on a tie; a score of 0.85 is below 0.86
            // and never counts.
            if (score >= TITLE_THRESHOLD && (best == null || score > best.score)) {
                best = Match.TitleNear(document, score)
            }
        }
        // Null when no title reaches the threshold.
        return best
    }
}
