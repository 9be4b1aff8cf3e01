package com.bradania.mendeley.pdf

import android.graphics.RectF
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import kotlin.text.Charsets

class OpenPdfDocument {

    companion object

    /** Concatenated raw text of a page (falling back to the OCR text layer), or "". */
    suspend fun pageRawText(pageIndex: Int): String = withTextPage(pageIndex, background = true) { page, tp ->
        runCatching {
            val chars = PdfiumNative.textCountChars(tp)
            if (chars <= 0) return@runCatching null
            // One extra 16-bit slot leaves room for the terminating NUL that the text call writes
            // after the last character.
            val buf = arena.allocate(ValueLayout.JAVA_SHORT, chars.toLong() + 1)
            PdfiumNative.textGetText(tp, 0, chars, buf)
            PdfiumNative.utf16(buf, chars)
        }.getOrNull()
            ?: runCatching {
                val ocrHandle = OcrTextLayer.open(page, PdfiumNative, arena) ?: return@runCatching null
                val chars = PdfiumNative.textCountChars(ocrHandle)
                if (chars <= 0) return@runCatching null
                val buf = arena.allocate(ValueLayout.JAVA_SHORT, chars.toLong() + 1)
                PdfiumNative.textGetText(ocrHandle, 0, chars, buf)
                PdfiumNative.utf16(buf, chars)
            }.getOrNull()
    } ?: ""

    /** Document-information dictionary (FPDF_GetMetaText), or null when it can't be read. */
    suspend fun documentMeta(): Meta? = runCatching {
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

    private fun metaText(tag: String): String = Arena.ofConfined().use { arena ->
        val key = arena.allocateFrom(tag)
        val need = PdfiumNative.ulong(
            PdfiumNative.getMetaText.invoke(doc, key, MemorySegment.NULL, PdfiumNative.cLong(0L)),
        )
        // The size is in bytes and includes a two-byte UTF-16 terminator, so 2 or less means an
        // empty value and no second call is made.
        if (need <= 2L) return@use ""
        val buf = arena.allocate(need)
        PdfiumNative.getMetaText.invoke(doc, key, buf, PdfiumNative.cLong(need))
        // A size of 10 bytes, for example, reads 5 UTF-16 units, the last one being the
        // terminator.
        PdfiumNative.utf16(buf, (need / 2).toInt())
    }

    /** Printed page labels (e.g. "i", "42", "A-1") per page index, or nulls where unavailable. */
    suspend fun pageLabels(): List<String?> = pdfium {
        val count = PdfiumNative.getPageCount.invoke(doc) as Int
        // Without label support, the list still holds one entry per page, so indexes keep matching
        // page numbers.
        if (!PdfiumNative.pageLabelAvailable) return@pdfium List(count) { null }
        (0 until count).map { i ->
            Arena.ofConfined().use { a ->
                val need = PdfiumNative.ulong(
                    PdfiumNative.getPageLabel.invoke(doc, i, MemorySegment.NULL, PdfiumNative.cLong(0L)),
                )
                // As with the metadata text, a size of 2 bytes or less is only the terminator, so
                // the page gets null instead of an empty label.
                if (need <= 2L) return@use null
                val buf = a.allocate(need)
                PdfiumNative.getPageLabel.invoke(doc, i, buf, PdfiumNative.cLong(need))
                PdfiumNative.utf16(buf, (need / 2).toInt()).ifBlank { null }
            }
        }
    } ?: emptyList()

    /** External URI link targets on a page (FPDFLink actions of type URI). */
    suspend fun pageLinkUris(pageIndex: Int): List<String> = pdfium {
        val entry = page(pageIndex) ?: return@pdfium emptyList()
        val out = ArrayList<String>()
        Arena.ofConfined().use { a ->
            val startPos = a.allocate(ValueLayout.JAVA_INT)
            val link = a.allocate(ValueLayout.ADDRESS)
            // startPos and link are written by each enumerate call, so the same two cells carry
            // the position from one link to the next.
            while (PdfiumNative.linkEnumerate.invoke(entry.page, startPos, link) as Int != 0) {
                val action = PdfiumNative.linkGetAction.invoke(link.get(ValueLayout.ADDRESS, 0)) as MemorySegment
                if (PdfiumNative.isNull(action)) continue
                // Action type 3 is the only one kept; every other link action is skipped without
                // reading its target.
                if (PdfiumNative.ulong(PdfiumNative.actionGetType.invoke(action)) != 3L) continue // URI only
                val need = PdfiumNative.ulong(
                    PdfiumNative.actionGetURIPath.invoke(doc, action, MemorySegment.NULL, PdfiumNative.cLong(0L)),
                )
                // A size of 1 holds only the trailing NUL, so an empty URI is skipped.
                if (need <= 1L) continue
                val buf = a.allocate(need)
                PdfiumNative.actionGetURIPath.invoke(doc, action, buf, PdfiumNative.cLong(need))
                // need includes the trailing NUL; the URI is ASCII bytes, not UTF-16.
                val bytes = buf.asSlice(0, need - 1).toArray(ValueLayout.JAVA_BYTE)
                val uri = String(bytes, Charsets.UTF_8)
                if (uri.isNotBlank()) out.add(uri)
            }
        }
        out
    } ?: emptyList()

    suspend fun pageHeightPoints(pageIndex: Int): Float =
        pageSizePoints(pageIndex).height.toFloat()

    /** Bounds of the painted rectangles on a page, or null when they could not be read. */
    suspend fun paintedRects(pageIndex: Int): List<RectF>? =
        withTextPage(pageIndex, true) { page, _ ->
            PdfiumNative.filledRectBounds(page)
        }?.let { paintedRectsOf(it) }

    // raw holds one (left, bottom, right, top) quadruple per rectangle.
    private fun paintedRectsOf(raw: FloatArray): List<RectF> =
        (0 until raw.size / 4).map { i ->
            RectF(raw[i * 4], raw[i * 4 + 3], raw[i * 4 + 2], raw[i * 4 + 1])
        }

}
