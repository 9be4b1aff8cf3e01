package com.bradania.zotero.cite.styles

import com.bradania.mendeley.cite.styles.CiteRequest
import com.bradania.mendeley.cite.styles.FormattedReference

/** Formats every request with [style], keyed by the request's result key in request order. */
fun ZoteroCitationSource.referencesByKey(requests: List<CiteRequest>, style: CitationStyle) =
    LinkedHashMap<String, FormattedReference>().apply {
        // A later request with the same result key replaces the earlier value but keeps its first
        // insertion position.
        requests.forEach { put(it.resultKey, reference(it, style)) }
    }
