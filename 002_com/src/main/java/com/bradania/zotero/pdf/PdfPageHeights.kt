package com.bradania.zotero.pdf

import com.bradania.zotero.annotations.ZoteroSortIndex
import java.io.File

/**
 * Page heights (PDF points, quarter turns taken into account) of the PDF at [file], for
 * annotation sort indexes. The PDF is opened on the first question and closed by [close]; a
 * missing or unreadable file answers null for every page.
 */
class PdfPageHeights private constructor(private val file: File) : ZoteroSortIndex.PageHeights, AutoCloseable {
    private var document: OpenPdfDocument? = null
    private var failed = false

    override suspend fun heightPoints(pageIndex: Int): Double? {
        val doc = opened() ?: return null
        return runCatching { doc.exactPageHeightPoints(pageIndex) }.getOrNull()
    }

    private suspend fun opened(): OpenPdfDocument? {
        document?.let { return it }
        if (failed || !file.isFile) return null
        // Opened through the engine, so PDFium is initialised and called only on its own thread.
        return runCatching { PdfiumEngine.open(file) }
            .onFailure { failed = true }
            .getOrNull()
            ?.also { document = it }
    }

    override fun close() {
        document?.close()
        document = null
    }

    companion object {
        fun of(file: File): PdfPageHeights = PdfPageHeights(file)
    }
}
