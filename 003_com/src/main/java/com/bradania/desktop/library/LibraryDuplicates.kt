package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.rename.TitleSimilarity

/**
 * Decides whether a freshly added document is very probably one that is already in the
 * library.
 *
 * A DOI or an arXiv id is an absolute answer: it names the publication, not the file. The
 * title is the fragile case, so a short normalized title never matches at all.
 */
object LibraryDuplicates {

    /** Which of the signals put [document] in the way of the new file. */
    sealed interface Match {
        val document: MendeleyClient.RemoteDocument

        /** DOI and arXiv id name one paper each, so a shared value is that paper. */
        data class Identifier(
            override val document: MendeleyClient.RemoteDocument,
            val kind: Kind,
        ) : Match

        /** The best title match at or above the similarity threshold, with its score. */
        data class TitleNear(
            override val document: MendeleyClient.RemoteDocument,
            val score: Double,
        ) : Match
    }

    enum class Kind { DOI, ARXIV }

    /** [created] is held against everything in [documents] but itself. */
    fun find(
        documents: List<MendeleyClient.RemoteDocument>,
        created: MendeleyClient.RemoteDocument,
    ): Match? = find(
        documents = documents,
        excludingId = created.id,
        title = created.title,
        doi = created.doi,
        arxiv = created.arxiv,
    )

    fun find(
        documents: List<MendeleyClient.RemoteDocument>,
        excludingId: String?,
        title: String,
        doi: String?,
        arxiv: String?,
    ): Match? {
        // A null excludingId removes nothing, since the shown ids are compared as strings and a
        // null id only matches another null id.
        val others = documents.asSequence().filter { it.id != excludingId }

        // Identifier checks run before any title work and return on the first hit, so a DOI match
        // wins over an arXiv one and both win over any title.
        doi?.let { value ->
            others.firstOrNull { it.doi == value }?.let { return Match.Identifier(it, Kind.DOI) }
        }
        arxiv?.let { value ->
            others.firstOrNull { it.arxiv == value }?.let { return Match.Identifier(it, Kind.ARXIV) }
        }

        // Normalization runs before the length check, so a title that shrinks under four
        // characters once normalized never matches by title.
        val needle = TitleSimilarity.normalize(title)
        // Titles this short carry too little to identify a paper.
        if (needle.length < 4) return null

        val tokens = needle.split(' ').filter { it.isNotEmpty() }.toSet()
        var best: MendeleyClient.RemoteDocument? = null
        var bestScore = 0.0
        for (doc in others) {
            // Each candidate title is normalized and tokenized the same way as the needle, so both
            // sides are scored as sets of distinct words.
            val docTokens = TitleSimilarity.normalize(doc.title).split(' ').filter { it.isNotEmpty() }.toSet()
            val s = TitleSimilarity.score(tokens, docTokens)
            // The strict greater-than keeps the earliest document among equal scores; anything
            // under 0.86 is never a candidate, so a list of only weak matches yields null.
            if (s >= 0.86 && (best == null || s > bestScore)) {
                best = doc
                bestScore = s
            }
        }
        return best?.let { Match.TitleNear(it, bestScore) }
    }
}
