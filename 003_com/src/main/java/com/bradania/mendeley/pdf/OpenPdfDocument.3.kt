package com.bradania.mendeley.pdf

import android.graphics.RectF
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.nio.ByteOrder

class OpenPdfDocument private constructor(
) {

    private val charIndexCache = HashMap<Int, FloatArray>()

    /**
     * Per-character `(minX, minY, maxX, maxY)` boxes for a page. Taken from `probeCharStyles`
     * when it can read the page, otherwise from PDFium's own char boxes. Cached per page.
     */
    suspend fun charBoxes(pageIndex: Int): FloatArray = withTextPage(pageIndex) { _, tp ->
        charIndexCache[pageIndex] ?: run {
            // probeCharStyles is tried first; if it returns null, PDFium's own boxes are used.
            // Either result is cached, including an empty one.
            val computed = PdfiumProbe.probeCharStyles(doc, pageIndex)?.let(::fromStyles)
                ?: fromPdfium(tp)
            charIndexCache[pageIndex] = computed
            computed
        }
    } ?: FloatArray(0)

    private fun fromStyles(styles: PdfiumProbe.CharStyles): FloatArray {
        val out = FloatArray(styles.count * 4)
        for (i in 0 until styles.count) {
            // Sides are sorted with min and max so each entry is (minX, minY, maxX, maxY)
            // whichever way the source orders them.
            out[i * 4] = minOf(styles.left(i), styles.right(i))
            out[i * 4 + 1] = minOf(styles.bottom(i), styles.top(i))
            out[i * 4 + 2] = maxOf(styles.left(i), styles.right(i))
            out[i * 4 + 3] = maxOf(styles.bottom(i), styles.top(i))
        }
        return out
    }

    private fun fromPdfium(tp: MemorySegment): FloatArray {
        val count = (PdfiumNative.textCountChars.invoke(tp) as Int).coerceAtLeast(0)
        if (count == 0) return FloatArray(0)
        return Arena.ofConfined().use { arena ->
            // Four consecutive doubles: left, right, bottom, top.
            val box = arena.allocate(ValueLayout.JAVA_DOUBLE, 4L)
            val out = FloatArray(count * 4)
            for (i in 0 until count) {
                // Zeroed before each call so a failed lookup cannot leave the previous char's
                // values; chars whose box fails keep an all-zero box in the output.
                box.fill(0)
                val ok = PdfiumNative.textGetCharBox.invoke(
                    tp, i, box, box.asSlice(8L), box.asSlice(16L), box.asSlice(24L),
                ) as Int
                if (ok == 0) continue
                val left = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 0).toFloat()
                val right = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 1).toFloat()
                val bottom = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 2).toFloat()
                val top = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 3).toFloat()
                out[i * 4] = minOf(left, right)
                out[i * 4 + 1] = minOf(bottom, top)
                out[i * 4 + 2] = maxOf(left, right)
                out[i * 4 + 3] = maxOf(bottom, top)
            }
            out
        }
    }

    private val hasCjkCache = HashMap<Int, Boolean>()

    /**
     * Whether [pageIndex]'s text contains any CJK ideograph, judged by each char's unicode
     * value (`FPDFText_GetUnicode`). Cached per page.
     */
    private suspend fun pageHasCjk(pageIndex: Int): Boolean = withTextPage(pageIndex) { _, tp ->
        hasCjkCache.getOrPut(pageIndex) {
            val count = (PdfiumNative.textCountChars.invoke(tp) as Int).coerceAtLeast(0)
            (0 until count).any { i ->
                val code = PdfiumNative.ulong(PdfiumNative.textGetUnicode.invoke(tp, i))
                (code in 0x4E00..0x9FFF) || (code in 0x3400..0x4DBF) ||
                    (code in 0x20000..0x3134FL.toInt())
            }
        }
    } ?: false

    /**
     * Text of the chars in [range] on [pageIndex]. On pages with CJK text it is rebuilt char by
     * char from `FPDFText_GetUnicode`; otherwise it is read as one piece of page text.
     */
    suspend fun selectedText(pageIndex: Int, range: IntRange): String {
        // Char boxes are only computed on CJK pages; an empty result there falls back to reading
        // the page text in one piece.
        val boxes = if (pageHasCjk(pageIndex)) {
            charBoxes(pageIndex)
        } else {
            null
        }
        return withTextPage(pageIndex) { _, tp ->
            if (boxes == null || boxes.isEmpty()) {
                text(tp, range.first, range.count())
            } else {
                val sb = StringBuilder(range.count())
                for (i in range) {
                    // A char that cannot be read becomes 0 and is still appended, since 0 falls
                    // within the appended range.
                    val code = runCatching {
                        PdfiumNative.ulong(PdfiumNative.textGetUnicode.invoke(tp, i))
                    }.getOrDefault(0L)
                    // Only code points up to 0xFFFF fit in one Char; higher ones, including the
                    // CJK extension range counted by pageHasCjk, are dropped from the result.
                    if (code in 0..0xFFFF) sb.append(code.toInt().toChar())
                }
                sb.toString()
            }
        } ?: ""
    }

    private fun textRects(tp: MemorySegment, start: Int, count: Int): List<RectF> {
        if (count <= 0) return emptyList()
        val numRects = PdfiumNative.textCountRects.invoke(tp, start, count) as Int
        if (numRects <= 0) return emptyList()
        return Arena.ofConfined().use { arena ->
            // Four consecutive doubles: left, top, right, bottom.
            val rect = arena.allocate(ValueLayout.JAVA_DOUBLE, 4L)
            (0 until numRects).mapNotNull { idx ->
                val ok = PdfiumNative.textGetRect.invoke(
                    tp, idx, rect, rect.asSlice(8L), rect.asSlice(16L), rect.asSlice(24L),
                ) as Int
                // Rects PDFium fails to return are left out, so the list can be shorter than
                // numRects.
                if (ok == 0) {
                    null
                } else {
                    RectF(
                        rect.getAtIndex(ValueLayout.JAVA_DOUBLE, 0).toFloat(),
                        rect.getAtIndex(ValueLayout.JAVA_DOUBLE, 1).toFloat(),
                        rect.getAtIndex(ValueLayout.JAVA_DOUBLE, 2).toFloat(),
                        rect.getAtIndex(ValueLayout.JAVA_DOUBLE, 3).toFloat(),
                    )
                }
            }
        }
    }

    private fun text(tp: MemorySegment, start: Int, count: Int): String {
        if (count <= 0 || start < 0) return ""
        return Arena.ofConfined().use { arena ->
            val buf = arena.allocate((count + 1) * 2L)
            val written = PdfiumNative.textGetText.invoke(tp, start, count, buf) as Int
            // The count PDFium reports includes the terminating NUL, so 1 or less means no text;
            // for 5 chars it reports 6 and n is 5.
            if (written <= 1) return ""
            val n = written - 1
            CharArray(n) { i -> buf.get(UTF16_UNIT, i * 2L) }.let(::String)
        }
    }

    // --- Outline / bookmarks ---------------------------------------------------

    /** Full table of contents; if the walk fails, the entries read so far are returned. */
    suspend fun outline(): List<OutlineEntry> = pdfium {
        val out = ArrayList<OutlineEntry>()
        val seen = HashSet<Long>()
        // The walk runs with a NULL parent to start at the top level and depth 0; any exception
        // stops it, leaving the entries appended so far.
        runCatching { outlineWalk(this, seen, out, MemorySegment.NULL, 0) }
        out
    } ?: emptyList()

    private fun bookmarkTitle(bookmark: MemorySegment): String {
        val needed = PdfiumNative.ulong(
            PdfiumNative.bookmarkGetTitle.invoke(bookmark, MemorySegment.NULL, PdfiumNative.cLong(0)),
        )
        // The title length is in bytes including a two-byte NUL, so anything under 2 cannot hold a
        // character.
        if (needed < 2) return ""
        return Arena.ofConfined().use { arena ->
            val buf = arena.allocate(needed)
            PdfiumNative.bookmarkGetTitle.invoke(bookmark, buf, PdfiumNative.cLong(needed))
            PdfiumNative.utf16(buf, (needed / 2).toInt())
        }
    }

    private fun bookmarkPage(bookmark: MemorySegment): Int {
        var dest = PdfiumNative.bookmarkGetDest.invoke(doc, bookmark) as MemorySegment
        // A bookmark with no direct destination may still point to a page through a GoTo action;
        // other action types give -1.
        if (PdfiumNative.isNull(dest)) {
            val action = PdfiumNative.bookmarkGetAction.invoke(bookmark) as MemorySegment
            if (!PdfiumNative.isNull(action) &&
                PdfiumNative.ulong(PdfiumNative.actionGetType.invoke(action)) == 1L // PDFACTION_GOTO
            ) {
                dest = PdfiumNative.actionGetDest.invoke(doc, action) as MemorySegment
            }
        }
        return if (PdfiumNative.isNull(dest)) -1
        else PdfiumNative.destGetDestPageIndex.invoke(doc, dest) as Int
    }

    // --- In-document search ------------------------------------------------------

    /** All occurrences of [query] on [pageIndex], found with PDFium's text search. */
    suspend fun search(pageIndex: Int, query: String): List<SearchHit> = withTextPage(pageIndex) { _, tp ->
        val search = PdfiumNative.findStart.invoke(tp, query, 0L, 0) as MemorySegment
        if (PdfiumNative.isNull(search)) return@withTextPage emptyList()
        try {
            val hits = ArrayList<SearchHit>()
            // Each findNext moves to the next match; hits with a negative index or zero length are
            // skipped.
            while (PdfiumNative.findNext.invoke(search) as Int != 0) {
                val idx = PdfiumNative.findGetSchIndex.invoke(search) as Int
                val count = PdfiumNative.findGetSchCount.invoke(search) as Int
                if (idx >= 0 && count > 0) hits.add(SearchHit(pageIndex, idx, count, textRects(tp, idx, count)))
            }
            hits
        } finally {
            PdfiumNative.findClose.invoke(search)
        }
    } ?: emptyList()

    companion object {
        // PDFium returns text as UTF-16LE code units, so the byte order is fixed here rather than
        // taken from the platform, which may be big-endian.
        private val UTF16_UNIT: ValueLayout.OfChar = ValueLayout.JAVA_CHAR.withOrder(ByteOrder.LITTLE_ENDIAN)
    }
}
