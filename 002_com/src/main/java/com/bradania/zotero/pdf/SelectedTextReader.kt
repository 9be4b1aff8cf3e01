package com.bradania.zotero.pdf

/** Reads the selected text of a range of characters on one page of the document. */
private class SelectedTextReader(
    private val document: OpenPdfDocument,
    private val pageIndex: Int,
) {
    /**
     * Null is passed through from the document when no text can be read for the range.
     */
    suspend operator fun invoke(range: IntRange): String? = document.selectedText(pageIndex, range)
}
