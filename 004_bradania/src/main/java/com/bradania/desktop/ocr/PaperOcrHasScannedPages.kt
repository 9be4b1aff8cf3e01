package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.OpenPdfDocument

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sparse visible text on the first pages means the PDF is likely image-only. */
suspend fun PaperOcr.hasScannedPages(document: OpenPdfDocument): Boolean = withContext(Dispatchers.IO) {
    (0 until minOf(document.pageCount(), 12)).any { index ->
        runCatching { document.visibleTextCharacterCount(index) }.getOrDefault(0) < cache.minimumTextCharacters
    }
}
