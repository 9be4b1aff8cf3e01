package com.bradania.zotero.pdf

/** No reading lines. */
private fun openPdfDocumentPageScanRead3(): List<ReadingLine> {
    // This path always yields an empty list.
    return emptyList()
}
