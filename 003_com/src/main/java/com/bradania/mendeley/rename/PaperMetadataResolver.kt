package com.bradania.mendeley.rename

/**
 * Resolves a [PaperIdentifiers] into full bibliographic [PaperMetadata].
 *
 * Tiered strategy; a Local Catalog hit is always preferred over a remote call:
 *
 * 1. **Local catalog** — exact DOI, exact arXiv id, or a strict title match
 *    against previously-fetched metadata. No network.
 * 2. **CrossRef lookup by DOI**.
 * 3. **arXiv metadata lookup by arXiv id**.
 * 4. **Title search** — only when the identifiers carry a title guess *and* the
 *    remote candidate's title passes the title-similarity gate
 *    ([TitleSimilarity]). A search hit is never trusted on name alone.
 *
 * Remote failures are swallowed and treated as "no result" for that tier.
 *
 * @param catalog local snapshot to consult first.
 * @param lookup remote metadata client; `null` disables tiers 2-4 (offline).
 * @param titleThreshold minimum normalized-title similarity to accept a title-search
 *   or Local Catalog title match (default 0.86).
 */
class PaperMetadataResolver(
    val catalog: List<PaperCatalogEntry>,
    val lookup: PaperMetadataLookup?,
    val titleThreshold: Double = 0.86,
) {
    /** Which tier resolved the paper. */
    enum class Source(val rawValue: String) {
        /**
         * rawValue is kept separate from the enum name so the stored string does not change if a
         * constant is renamed.
         */
        LOCAL_CATALOG("localCatalog"),
        CROSSREF("crossref"),
        ARXIV("arxiv"),
        TITLE_SEARCH("titleSearch"),
    }

    /** The resolved metadata plus the tier that produced it. */
    data class Resolution(val metadata: PaperMetadata, val source: Source)

    /**
     * Resolve metadata for [identifiers], or `null` when no tier could do so
     * confidently (leave the entry for manual resolution — never guess).
     */
    suspend fun resolve(identifiers: PaperIdentifiers): Resolution? {
        // Tier 1 — Local Catalog (no network).
        localMatch(identifiers)?.let { return Resolution(it, Source.LOCAL_CATALOG) }

        /**
         * With no lookup client, a local miss ends resolution here: offline mode never guesses.
         */
        val lookup = lookup ?: return null

        // Tier 2 — CrossRef by DOI.
        identifiers.doi?.let { doi ->
            runCatching { lookup.metadataForDoi(doi) }.getOrNull()?.takeIf { !it.isEmpty }
                ?.let { return Resolution(it, Source.CROSSREF) }
        }

        // Tier 3 — arXiv metadata by arXiv id.
        identifiers.arxiv?.let { arxiv ->
            runCatching { lookup.metadataForArxivId(arxiv) }.getOrNull()?.takeIf { !it.isEmpty }
                ?.let { return Resolution(it, Source.ARXIV) }
        }

        // Tier 4 — title search, accepted only when the title matches confidently.
        identifiers.titleGuess?.let { guess ->
            runCatching { lookup.metadataMatchingTitle(guess) }.getOrNull()
                ?.takeIf { it.title != null && similarity(guess, it.title) >= titleThreshold }
                ?.let { return Resolution(it, Source.TITLE_SEARCH) }
        }

        return null
    }

    /**
     * Tier 1: exact id overlap first (most confident), then a strict title match
     * among the local snapshot. A title match counts only if it too passes the
     * similarity threshold — otherwise fall through to the network tiers.
     */
    private fun localMatch(identifiers: PaperIdentifiers): PaperMetadata? {
        if (catalog.isEmpty()) return null
        identifiers.doi?.let { doi ->
            catalog.firstOrNull { it.doi == doi }?.let { return it.metadata.nonEmpty() }
        }
        identifiers.arxiv?.let { arxiv ->
            catalog.firstOrNull { it.arxiv == arxiv }?.let { return it.metadata.nonEmpty() }
        }
        val guess = identifiers.titleGuess ?: return null
        val needle = TitleSimilarity.normalize(guess)
        // A normalized title under 4 characters is too short to match on; no title match is
        // attempted locally.
        if (needle.length < 4) return null
        // Take the best sufficiently-similar catalog entry (deterministic max).
        var best: PaperCatalogEntry? = null
        // Starting at 0.0 is harmless because best == null forces the first qualifying entry to be
        // taken.
        var bestScore = 0.0
        for (entry in catalog) {
            val score = TitleSimilarity.score(needle, TitleSimilarity.normalize(entry.title))
            // Strict > keeps the first entry among equal scores, so ties resolve by catalog order
            // and the result is deterministic.
            if (score >= titleThreshold && (best == null || score > bestScore)) {
                best = entry
                bestScore = score
            }
        }
        return best?.metadata?.nonEmpty()
    }

    private fun PaperMetadata.nonEmpty(): PaperMetadata? = if (isEmpty) null else this

    private fun similarity(a: String, b: String): Double =
        TitleSimilarity.score(TitleSimilarity.normalize(a), TitleSimilarity.normalize(b))
}
