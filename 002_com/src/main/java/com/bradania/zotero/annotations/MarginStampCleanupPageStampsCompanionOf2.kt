/*
 * Hands stamp lookup for a set of pages to MarginStampCleanup, returning its lists of strings
 * keyed by page number.
 */
package com.bradania.zotero.annotations

import com.bradania.zotero.pdf.OpenPdfDocument

private suspend fun stampsByPage(doc: OpenPdfDocument, pages: Set<Int>): Map<Int, List<String>> =
    MarginStampCleanup.stampsByPage(doc, pages)
