/*
 * Chooses the single notice a find bar shows about the OCR text layer, from the query, whether the
 * search is still running, the hit counts and the recognition status. The checks run in a fixed
 * priority, so recognition in progress always wins over hit counts.
 */
package com.bradania.zotero.pdf.ocr

/** What a find says about the OCR text layer: recognition still running, hits in scanned pages, or none. */
object OcrFind {

    sealed interface Notice {
        /** Pages are still being recognized, so the find may not have seen them yet. */
        data class Recognizing(val done: Int, val total: Int) : Notice

        /** [count] of the hits came from recognized (scanned) pages. */
        data class Hits(val count: Int) : Notice

        /** The document has a recognized text layer and the find matched nothing. */
        data object NoMatch : Notice
    }

    /** The notice for a find over [query]; null when there is nothing about recognition to show. */
    fun notice(
        query: String,
        searching: Boolean,
        findCount: Int,
        recognizedFindCount: Int,
        hasTextLayer: Boolean,
        status: OcrStatus,
    ): Notice? {
        if (query.isBlank()) return null
        if (status is OcrStatus.Recognizing) return Notice.Recognizing(status.done, status.total)
        // Counts are only final once the search has finished.
        if (searching) return null
        // Example: 12 hits, 3 of them on recognized pages, give Hits(3); 0 hits in a document that
        // has a text layer give NoMatch.
        if (recognizedFindCount > 0) return Notice.Hits(recognizedFindCount)
        if (findCount == 0 && hasTextLayer) return Notice.NoMatch
        return null
    }
}
