/*
 * Fetches one page's stamp mask from the document as a BitSet, or null.
 */
package com.bradania.zotero.annotations

import com.bradania.zotero.pdf.OpenPdfDocument
import java.util.BitSet

private suspend fun stampMask(doc: OpenPdfDocument, page: Int): BitSet? =
    doc.stampMask(page)
