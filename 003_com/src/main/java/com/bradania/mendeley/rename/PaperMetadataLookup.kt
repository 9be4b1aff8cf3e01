package com.bradania.mendeley.rename

/** Remote metadata resolution by DOI, arXiv id or title. */
interface PaperMetadataLookup {
    /**
     * Each lookup returns null when nothing is found for the given key.
     */
    suspend fun metadataForDoi(doi: String): PaperMetadata?
    suspend fun metadataForArxivId(id: String): PaperMetadata?
    suspend fun metadataMatchingTitle(title: String): PaperMetadata?
}
