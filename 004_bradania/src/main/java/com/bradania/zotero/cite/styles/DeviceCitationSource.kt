package com.bradania.zotero.cite.styles

import com.bradania.mendeley.cite.styles.CiteItem
import com.bradania.mendeley.cite.styles.CiteRequest
import com.bradania.mendeley.cite.styles.FormattedReference

/**
 * Formats citations entirely on the device. Because formatting is a local computation,
 * every method resolves synchronously; the `suspend`/`Map` shape satisfies the
 * [CitationFormatSource] seam.
 */
object DeviceCitationSource : CitationFormatSource {
    /**
     * Suspends for no work; the result is built on the calling coroutine.
     */
    override suspend fun references(
        requests: List<CiteRequest>,
        style: CitationStyle,
    ): Map<String, FormattedReference> = format(requests, style)

    /** Formats every request, keyed by `resultKey`. */
    fun format(
        requests: List<CiteRequest>,
        style: CitationStyle,
    ): Map<String, FormattedReference> =
        requests.associate { it.resultKey to format(CiteItemRecord.item(it.record, it.resultKey), style) }

    /**
     * The bibliography and citation forms are computed from the same item and style, so the two
     * always agree on input.
     */
    fun format(item: CiteItem, style: CitationStyle): FormattedReference =
        FormattedReference(
            entry = CiteFormatter.bibliography(item, style),
            citation = CiteFormatter.citation(item, style),
            origin = FormattedReference.Origin.DEVICE,
        )
}
