/*
 * Forwards a selected-text request for one page range to the document, passing through any null.
 */
package com.bradania.zotero.annotations

import com.bradania.zotero.pdf.OpenPdfDocument

private suspend fun selectedText(doc: OpenPdfDocument, page: Int, range: IntRange): String? =
    doc.selectedText(page, range)
