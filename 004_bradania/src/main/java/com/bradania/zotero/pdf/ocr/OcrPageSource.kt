package com.bradania.zotero.pdf.ocr

/**
 * Supplies pages for recognition and counts of text already visible on each page.
 */
interface OcrPageSource {
    val languages: List<String>

    suspend fun pageCount(): Int

    suspend fun visibleTextCharacters(pageIndex: Int): Int

    /**
     * Content hash as a string, usable to tell whether the document content changed.
     */
    suspend fun contentSha1(): String?

    suspend fun recognize(pageIndex: Int): OcrPage

    /**
     * Suspends until pending work of this source has finished. The default
     * implementation returns immediately.
     */
    suspend fun awaitIdle() {}

    fun close() {}
}
