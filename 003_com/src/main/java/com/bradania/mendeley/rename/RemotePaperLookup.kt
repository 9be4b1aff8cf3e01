package com.bradania.mendeley.rename

/**
 * Crossref by DOI, Crossref `query.bibliographic` by page-1 title, and
 * **arXiv `arxiv.org/api/query`** by arXiv id.
 */
class RemotePaperLookup(
    val crossref: CrossrefLookup,
    val arxiv: ArxivLookup,
) : PaperMetadataLookup {

    /**
     * Builds both lookups over the same fetch function, so one fetch stub covers Crossref and
     * arXiv requests alike.
     */
    constructor(
        mailto: String? = null,
        fetch: suspend (PaperLookupRequest) -> PaperLookupResponse = okHttpPaperLookupFetch,
    ) : this(CrossrefLookup(mailto, fetch), ArxivLookup(fetch))

    override suspend fun metadataForDoi(doi: String): PaperMetadata? =
        crossref.metadataForDoi(doi)

    /**
     * The id is passed on as-is.
     */
    override suspend fun metadataForArxivId(id: String): PaperMetadata? =
        arxiv.metadataForArxivId(id)

    /**
     * Title matching goes only to Crossref; arXiv is queried by id alone.
     */
    override suspend fun metadataMatchingTitle(title: String): PaperMetadata? =
        crossref.metadataMatchingTitle(title)
}
