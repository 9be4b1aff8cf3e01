package com.bradania.mendeley.cite.styles

/** Source of formatted citations in a chosen style. */
interface CitationFormatSource {
    /**
     * A [FormattedReference] per requested item, formatted in [style].
     */
    suspend fun references(requests: List<CiteRequest>, style: CitationStyle): Map<String, FormattedReference>
}
