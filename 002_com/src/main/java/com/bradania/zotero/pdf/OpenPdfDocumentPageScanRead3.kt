package com.bradania.zotero.pdf

/** No reading lines. */
internal fun openPdfDocumentPageScanRead3(): List<ReadingLine> {
    // This path always yields an empty list.
    return emptyList()
}
