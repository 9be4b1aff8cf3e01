package com.bradania.zotero.pdf

import android.graphics.RectF
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.nio.ByteOrder
import java.util.BitSet
import kotlin.math.max
import kotlin.math.min

class OpenPdfDocument {
    /** Marks the characters of the page that belong to margin stamps; cached on the page handle. */
    private fun stampsOf(entry: PageHandle?, tp: MemorySegment): BitSet {
        // A cached mask is reused; with no page handle the mask is recomputed on every call.
        entry?.stamps?.let { return it }
        val lines = PdfiumProbe.lineRects(tp.address()) ?: FloatArray(0)
        // Without a vertical run of lines there are no stamps, and the empty mask keeps all text.
        val stamps = if (MarginStamps.hasVerticalRun(lines)) {
            MarginStamps.mask(lines, charBoxesOf(entry, tp)) { text(tp, it.first, it.last - it.first + 1) }
        } else BitSet()
        // The mask is cached even when empty, so a page without stamps is not checked again.
        entry?.stamps = stamps
        return stamps
    }

    /** The page text with the margin stamps left out. */
    suspend fun pageTextWithoutStamps(pageIndex: Int): String =
        withTextPage(pageIndex, true) { _, tp ->
            textWithoutStamps(null, tp)
        } ?: ""

    private fun textWithoutStamps(entry: PageHandle?, tp: MemorySegment): String {
        val count = (PdfiumNative.textCountChars.invoke(tp) as Int).coerceAtLeast(0)
        if (count == 0) return ""
        val stamps = stampsOf(entry, tp)
        if (stamps.isEmpty()) return text(tp, 0, count)
        // Runs kept on either side of a stamp are joined with CRLF.
        return MarginStamps.keptRuns(0 until count, stamps).joinToString("\r\n") { text(tp, it.first, it.last - it.first + 1) }
    }

    /** Per-character boxes taken from the parsed character styles. */
    private fun fromStyles(styles: CharStyles): FloatArray {
        val out = FloatArray(styles.count * 4)
        for (i in 0 until styles.count) {
            val o = i * 4
            // Normalized the same way as the PDFium boxes, so both sources give four floats per
            // character in left, bottom, right, top order.
            out[o] = min(styles.left(i), styles.right(i))
            out[o + 1] = min(styles.bottom(i), styles.top(i))
            out[o + 2] = max(styles.left(i), styles.right(i))
            out[o + 3] = max(styles.bottom(i), styles.top(i))
        }
        return out
    }

    /** Per-character boxes straight from PDFium. */
    private fun fromPdfium(tp: MemorySegment): FloatArray {
        val count = (PdfiumNative.textCountChars.invoke(tp) as Int).coerceAtLeast(0)
        if (count == 0) return FloatArray(0)
        val out = FloatArray(count * 4)
        Arena.ofConfined().use { arena ->
            val box = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
            for (i in 0 until count) {
                // The box is cleared before every call so a failed call cannot leave the previous
                // character's values behind.
                box.fill(0)
                // The four slices are byte offsets 0, 8, 16 and 24, one double each for left,
                // right, bottom and top.
                val ok = PdfiumNative.textGetCharBox.invoke(tp, i, box, box.asSlice(8), box.asSlice(16), box.asSlice(24)) as Int
                // A character whose box cannot be read keeps the all-zero box the array started
                // with, so indices stay aligned with character indices.
                if (ok == 0) continue
                val l = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 0).toFloat()
                val r = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 1).toFloat()
                val b = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 2).toFloat()
                val t = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 3).toFloat()
                val o = i * 4
                // Edges are normalized so that left ≤ right and bottom ≤ top, whatever order
                // PDFium reports them in.
                out[o] = min(l, r); out[o + 1] = min(b, t); out[o + 2] = max(l, r); out[o + 3] = max(b, t)
            }
        }
        return out
    }

    /** Whether the page text contains CJK characters. */
    private suspend fun pageHasCjk(pageIndex: Int): Boolean =
        withTextPage(pageIndex) { _, tp ->
            val count = PdfiumNative.textCountChars.invoke(tp) as Int
            if (count <= 0) return@withTextPage false
            text(tp, 0, count).any { ch ->
                ch.code in 0x3000..0x9FFF || ch.code in 0xAC00..0xD7AF ||
                    ch.code in 0xF900..0xFAFF || ch.code in 0xFF00..0xFFEF
            }
        } ?: false

    /** Text of a character range on a page. */
    suspend fun selectedText(pageIndex: Int, range: IntRange): String {
        // On CJK pages the character boxes are loaded before the text is read.
        val boxes = if (pageHasCjk(pageIndex)) charBoxes(pageIndex) else null
        return withTextPage(pageIndex) { _, tp ->
            text(tp, range.first, range.last - range.first + 1)
        } ?: ""
    }

    /** The rectangles PDFium reports for a character range. */
    private fun textRects(tp: MemorySegment, start: Int, count: Int): List<RectF> {
        if (count <= 0) return emptyList()
        // This counts rectangles rather than characters; rectangles PDFium fails to return are
        // left out of the list.
        val n = PdfiumNative.textCountRects.invoke(tp, start, count) as Int
        if (n <= 0) return emptyList()
        return Arena.ofConfined().use { arena ->
            val r = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
            (0 until n).mapNotNull { i ->
                if (PdfiumNative.textGetRect.invoke(tp, i, r, r.asSlice(8), r.asSlice(16), r.asSlice(24)) as Int == 0) null
                else RectF(
                    r.getAtIndex(ValueLayout.JAVA_DOUBLE, 0).toFloat(),
                    r.getAtIndex(ValueLayout.JAVA_DOUBLE, 1).toFloat(),
                    r.getAtIndex(ValueLayout.JAVA_DOUBLE, 2).toFloat(),
                    r.getAtIndex(ValueLayout.JAVA_DOUBLE, 3).toFloat(),
                )
            }
        }
    }

    /** Reads `count` characters from `start` as UTF-16; PDFium's count includes the terminator. */
    private fun text(tp: MemorySegment, start: Int, count: Int): String {
        if (count <= 0 || start < 0) return ""
        // The buffer holds count characters plus the terminator PDFium writes, two bytes each:
        // count 5 needs 12 bytes.
        Arena.ofConfined().use { arena ->
            val buf = arena.allocate((count + 1) * 2L)
            // The returned count includes the terminator, so 6 written means 5 characters; 1 or
            // less means nothing but the terminator.
            val written = PdfiumNative.textGetText.invoke(tp, start, count, buf) as Int
            if (written <= 1) return ""
            return CharArray(written - 1) { i -> buf.get(UTF16_UNIT, i * 2L) }.concatToString()
        }
    }

    suspend fun outline(): List<OutlineEntry> = pdfium {
        val out = ArrayList<OutlineEntry>()
        val seen = HashSet<Long>()
        fun walk(parent: MemorySegment, depth: Int) {
            var child = PdfiumNative.bookmarkGetFirstChild.invoke(doc, parent) as MemorySegment
            // The seen set stops the walk on a bookmark already visited, so a cyclic outline
            // cannot loop forever.
            while (!PdfiumNative.isNull(child) && seen.add(child.address())) {
                out.add(OutlineEntry(depth, bookmarkTitle(child), bookmarkPage(child)))
                walk(child, depth + 1)
                child = PdfiumNative.bookmarkGetNextSibling.invoke(doc, child) as MemorySegment
            }
        }
        // A failure partway through keeps the entries collected so far instead of dropping the
        // whole outline.
        runCatching { walk(MemorySegment.NULL, 0) }
        out
    } ?: emptyList()

    /** The bookmark title; PDFium reports its length in bytes of UTF-16. */
    private fun bookmarkTitle(bookmark: MemorySegment): String {
        // The first call passes no buffer and only asks for the size in bytes, terminator
        // included.
        val bytes = PdfiumNative.ulong(PdfiumNative.bookmarkGetTitle.invoke(bookmark, MemorySegment.NULL, PdfiumNative.cLong(0)))
        // Fewer than two bytes cannot hold even one UTF-16 unit.
        if (bytes < 2) return ""
        return Arena.ofConfined().use { arena ->
            val buf = arena.allocate(bytes)
            PdfiumNative.bookmarkGetTitle.invoke(bookmark, buf, PdfiumNative.cLong(bytes))
            PdfiumNative.utf16(buf, (bytes / 2).toInt())
        }
    }

    /** The bookmark's page index, following a GoTo action when there is no direct destination; -1 if none. */
    private fun bookmarkPage(bookmark: MemorySegment): Int {
        var dest = PdfiumNative.bookmarkGetDest.invoke(doc, bookmark) as MemorySegment
        if (PdfiumNative.isNull(dest)) {
            val action = PdfiumNative.bookmarkGetAction.invoke(bookmark) as MemorySegment
            // Only actions of type 1 are followed; any other action leaves the page at -1.
            if (!PdfiumNative.isNull(action) && PdfiumNative.ulong(PdfiumNative.actionGetType.invoke(action)) == 1L) {
                dest = PdfiumNative.actionGetDest.invoke(doc, action) as MemorySegment
            }
        }
        return if (PdfiumNative.isNull(dest)) -1 else PdfiumNative.destGetDestPageIndex.invoke(doc, dest) as Int
    }

    companion object {
        /**
         * PDFium writes UTF-16 units in the machine's byte order, so they are read with native
         * order rather than Java's default big-endian.
         */
        private val UTF16_UNIT: ValueLayout.OfChar =
            ValueLayout.JAVA_CHAR.withOrder(ByteOrder.nativeOrder())
    }
}
