package com.bradania.zotero.pdf

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

class OpenPdfDocument {

    companion object

    /**
     * A page that cannot be opened gives an empty list rather than null.
     */
    suspend fun search(pageIndex: Int, query: String): List<SearchHit> =
        withTextPage(pageIndex) { page, textPage -> searchInPage(query, pageIndex, page, textPage) }
            ?: emptyList()

    /**
     * A page that cannot be opened gives an empty string.
     */
    suspend fun pageRawText(pageIndex: Int): String =
        withTextPage(pageIndex, true) { page, textPage -> rawTextOfPage(page, textPage) }
            ?: ""

    /** Reads the document's info dictionary; returns null if reading fails. */
    suspend fun documentMeta(): Meta? =
        runCatching {
            pdfium {
                Meta(
                    metaText("Title"),
                    metaText("Author"),
                    metaText("Subject"),
                    metaText("Keywords"),
                    metaText("Creator"),
                    metaText("Producer"),
                    metaText("CreationDate"),
                    metaText("ModDate"),
                )
            }
        }.getOrNull()

    private fun metaText(tag: String): String =
        Arena.ofConfined().use { arena ->
            val key = arena.allocateFrom(tag)
            // First call only asks for the needed buffer size in bytes (UTF-16 with terminator).
            val bytes = PdfiumNative.ulong(
                PdfiumNative.getMetaText.invoke(doc, key, MemorySegment.NULL, PdfiumNative.cLong(0L))
            )
            // A size of 2 bytes or less is at most the UTF-16 terminator, so the value is empty
            // and no second call is made.
            if (bytes <= 2L) {
                ""
            } else {
                val buffer = arena.allocate(bytes)
                PdfiumNative.getMetaText.invoke(doc, key, buffer, PdfiumNative.cLong(bytes))
                // Bytes halved gives the UTF-16 code unit count, terminator included; for example
                // 12 bytes is 6 units.
                PdfiumNative.utf16(buffer, (bytes / 2).toInt())
            }
        }

    /** One label per page; null where a page has no (or a blank) label. */
    suspend fun pageLabels(): List<String?> =
        pdfium {
            val count = PdfiumNative.getPageCount.invoke(doc) as Int
            // Without page label support every page still gets an entry, so the list length always
            // matches the page count.
            if (!PdfiumNative.pageLabelAvailable) {
                return@pdfium List<String?>(count) { null }
            }
            (0 until count).map { index ->
                Arena.ofConfined().use { arena ->
                    val bytes = PdfiumNative.ulong(
                        PdfiumNative.getPageLabel.invoke(doc, index, MemorySegment.NULL, PdfiumNative.cLong(0L))
                    )
                    if (bytes <= 2L) {
                        null
                    } else {
                        val buffer = arena.allocate(bytes)
                        PdfiumNative.getPageLabel.invoke(doc, index, buffer, PdfiumNative.cLong(bytes))
                        // Labels made only of whitespace count as absent and become null.
                        PdfiumNative.utf16(buffer, (bytes / 2).toInt()).takeIf { it.isNotBlank() }
                    }
                }
            }
        } ?: emptyList()

    suspend fun pageLinkUris(pageIndex: Int): List<String> =
        pdfium {
            val handle = page(pageIndex) ?: return@pdfium emptyList<String>()
            val uris = ArrayList<String>()
            Arena.ofConfined().use { arena ->
                val position = arena.allocate(ValueLayout.JAVA_INT)
                val link = arena.allocate(ValueLayout.ADDRESS)
                // The native call advances the position slot each time and writes the next link
                // handle into the link slot; the loop ends when it returns zero.
                while (PdfiumNative.linkEnumerate.invoke(handle.page, position, link) as Int != 0) {
                    val action = PdfiumNative.linkGetAction.invoke(link.get(ValueLayout.ADDRESS, 0L)) as MemorySegment
                    // Action type 3 is PDFACTION_URI.
                    if (!PdfiumNative.isNull(action) &&
                        PdfiumNative.ulong(PdfiumNative.actionGetType.invoke(action)) == 3L
                    ) {
                        val bytes = PdfiumNative.ulong(
                            PdfiumNative.actionGetURIPath.invoke(doc, action, MemorySegment.NULL, PdfiumNative.cLong(0L))
                        )
                        // The URI size counts one NUL byte, so a size of 1 means an empty path and
                        // is skipped.
                        if (bytes > 1L) {
                            val buffer = arena.allocate(bytes)
                            PdfiumNative.actionGetURIPath.invoke(doc, action, buffer, PdfiumNative.cLong(bytes))
                            // Drop the trailing NUL byte.
                            val uri = String(buffer.asSlice(0L, bytes - 1L).toArray(ValueLayout.JAVA_BYTE), Charsets.UTF_8)
                            if (uri.isNotBlank()) {
                                uris.add(uri)
                            }
                        }
                    }
                }
            }
            uris
        } ?: emptyList()

    suspend fun pageHeightPoints(pageIndex: Int): Float =
        pageSizePoints(pageIndex).height.toFloat()

    /**
     * Null when the page or its text cannot be opened; otherwise the painted rectangles are
     * wrapped in PaintOps.
     */
    suspend fun paintedRects(pageIndex: Int): PaintOps? =
        withTextPage(pageIndex, true) { page, textPage -> paintedRectsOf(page, textPage) }
            ?.let { PaintOps.of(it) }
}
