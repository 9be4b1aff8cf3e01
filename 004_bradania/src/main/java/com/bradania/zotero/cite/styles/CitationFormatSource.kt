package com.bradania.zotero.cite.styles

import com.bradania.mendeley.cite.styles.CiteRequest
import com.bradania.mendeley.cite.styles.FormattedReference

/**
 * Produces inline citations and full references for all requests in one cancellable call.
 * Failure/timeout returns null.
 */
interface CitationFormatSource {
    /**
     * Null means the whole batch failed or timed out, as opposed to an empty map.
     */
    suspend fun references(
        requests: List<CiteRequest>,
        style: CitationStyle,
    ): Map<String, FormattedReference>?
}
