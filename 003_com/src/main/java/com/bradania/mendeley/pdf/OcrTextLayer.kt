/*
 * Opens PDFium's text page for a loaded page and returns null on a null handle. Otherwise the
 * handle is reinterpreted so that closing the arena runs textClosePage, which ties the handle's
 * lifetime to that arena.
 */
package com.bradania.mendeley.pdf

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

/**
 * The text layer of a page, where a recognizer's OCR text of a scanned page is stored, opened as a
 * text page that [PdfiumNative]'s text calls read.
 */
internal object OcrTextLayer {
    /**
     * Opens the text layer of [page]. The handle is closed when [arena] closes; null when PDFium
     * gives none.
     */
    fun open(page: MemorySegment, pdfium: PdfiumNative, arena: Arena): MemorySegment? {
        val handle = pdfium.textLoadPage.invoke(page) as MemorySegment
        if (pdfium.isNull(handle)) return null
        return handle.reinterpret(arena) { pdfium.textClosePage.invoke(it) }
    }
}
