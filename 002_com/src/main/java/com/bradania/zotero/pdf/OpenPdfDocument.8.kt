package com.bradania.zotero.pdf

import android.graphics.RectF
import android.util.Size
import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.text.CjkText
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.util.BitSet
import java.util.LinkedHashMap

// This file shows one section of OpenPdfDocument: the per-page callbacks that draw,
// search and read text and character geometry from PDF pages through native handles.
// Members declared in other sections that this section uses:
// private fun fill(target: MemorySegment, left: Int, top: Int, width: Int, height: Int, argb: Int)
// private fun annotationTable(page: MemorySegment): IntArray?
// private fun setAnnotationFlags(page: MemorySegment, pairs: IntArray)
// private fun charBoxesOf(entry: PageHandle?, tp: MemorySegment): FloatArray
// private fun stampsOf(entry: PageHandle?, tp: MemorySegment): BitSet
// private fun textWithoutStamps(entry: PageHandle?, tp: MemorySegment): String
// private fun textRects(tp: MemorySegment, start: Int, count: Int): List<RectF>
// private fun text(tp: MemorySegment, start: Int, count: Int): String
// private fun unicodeAt(tp: MemorySegment, i: Int): Char
// private fun isWordBreak(c: Char): Boolean
// private val UTF16_UNIT: ValueLayout.OfChar (companion)
// private class PageHandle
// class SearchHit
class OpenPdfDocument {

    private val pages = LinkedHashMap<Int, PageHandle>()

    private fun renderPage(
        viewport: PdfViewport,
        size: Size,
        withoutFileAnnotations: Boolean,
        page: MemorySegment,
        target: MemorySegment,
    ) {
        // A positive scroll offset moves the page up and left, so the page origin in viewport
        // pixels is the negated offset.
        val left = (-viewport.offsetX).toInt()
        val top = (-viewport.offsetY).toInt()
        val width = (size.width * viewport.scale).toInt()
        val height = (size.height * viewport.scale).toInt()
        // The whole viewport is first painted with the background colour, and then only the part
        // covered by the page is painted white. Areas outside the page keep the background colour.
        fill(target, 0, 0, viewport.width, viewport.height, 0xFFF5F0E6.toInt())
        val fillLeft = left.coerceAtLeast(0)
        val fillTop = top.coerceAtLeast(0)
        // The page rectangle is clipped to the viewport. When it lies wholly off-screen, the check
        // below skips the white fill.
        val fillRight = (left + width).coerceAtMost(viewport.width)
        val fillBottom = (top + height).coerceAtMost(viewport.height)
        if (fillRight > fillLeft && fillBottom > fillTop) {
            fill(target, fillLeft, fillTop, fillRight - fillLeft, fillBottom - fillTop, 0xFFFFFFFF.toInt())
        }
        if (withoutFileAnnotations) {
            val table = annotationTable(page)
            val plan = table
                ?.let { FileAnnotations.plan(it) }
            if (plan != null && !plan.isEmpty) {
                // File annotations are hidden only while drawing; their flags are restored afterwards.
                setAnnotationFlags(page, plan.hide)
                try {
                    // The drawing call sits inside try so that the restore in finally runs even if
                    // rendering fails; otherwise the hidden annotations would stay hidden in the
                    // document.
                    PdfiumNative.renderPageBitmap.invoke(target, page, left, top, width, height, 0, 0x01)
                } finally {
                    setAnnotationFlags(page, plan.restore)
                }
                // Returning here keeps the page from being drawn a second time by the plain call
                // below.
                return
            }
        }
        PdfiumNative.renderPageBitmap.invoke(target, page, left, top, width, height, 0, 0x01)
    }

    private fun renderTileContent(
        width: Int,
        height: Int,
        drawWidth: Int,
        pageWidth: Float,
        drawHeight: Int,
        pageHeight: Float,
        offsetX: Int,
        offsetY: Int,
        withoutFileAnnotations: Boolean,
        page: MemorySegment,
        target: MemorySegment,
    ) {
        fill(target, 0, 0, width, height, 0xFFFFFFFF.toInt())
        Arena.ofConfined().use { arena ->
            // Scale the page to the drawn size and shift it so the tile's corner lands at the origin.
            val matrix = arena.allocate(PdfiumNative.FS_MATRIX)
            matrix.set(ValueLayout.JAVA_FLOAT, 0L, drawWidth / pageWidth)
            matrix.set(ValueLayout.JAVA_FLOAT, 4L, 0f)
            matrix.set(ValueLayout.JAVA_FLOAT, 8L, 0f)
            matrix.set(ValueLayout.JAVA_FLOAT, 12L, drawHeight / pageHeight)
            matrix.set(ValueLayout.JAVA_FLOAT, 16L, -offsetX.toFloat())
            matrix.set(ValueLayout.JAVA_FLOAT, 20L, -offsetY.toFloat())
            val clip = arena.allocate(PdfiumNative.FS_RECTF)
            clip.set(ValueLayout.JAVA_FLOAT, 0L, 0f)
            clip.set(ValueLayout.JAVA_FLOAT, 4L, 0f)
            // The clip covers exactly the tile, so nothing is drawn outside the target bitmap.
            clip.set(ValueLayout.JAVA_FLOAT, 8L, width.toFloat())
            clip.set(ValueLayout.JAVA_FLOAT, 12L, height.toFloat())
            if (withoutFileAnnotations) {
                val table = annotationTable(page)
                val plan = table
                    ?.let { FileAnnotations.plan(it) }
                if (plan != null && !plan.isEmpty) {
                    setAnnotationFlags(page, plan.hide)
                    try {
                        PdfiumNative.renderPageBitmapWithMatrix.invoke(target, page, matrix, clip, 0x01)
                    } finally {
                        setAnnotationFlags(page, plan.restore)
                    }
                    return
                }
            }
            PdfiumNative.renderPageBitmapWithMatrix.invoke(target, page, matrix, clip, 0x01)
        }
    }

    private fun countVisibleCharacters(pageIndex: Int, tp: MemorySegment): Int {
        val total = PdfiumNative.textCountChars.invoke(tp) as Int
        if (total <= 0) return 0
        // Only characters outside stamps are counted, and whitespace, U+FFFE markers and NUL are
        // ignored. A page that reports no characters returns 0 without reading text.
        return textWithoutStamps(pages[pageIndex], tp)
            .count { !it.isWhitespace() && it != '\uFFFE' && it != '\u0000' }
    }

    private fun charIndexAtPoint(point: Offset, toleranceDisplay: Double, tp: MemorySegment): Int =
        PdfiumNative.textGetCharIndexAtPos.invoke(
            tp,
            point.x.toDouble(),
            point.y.toDouble(),
            toleranceDisplay,
            toleranceDisplay,
        ) as Int

    private fun wordRangeAtIndex(charIndex: Int, tp: MemorySegment): IntRange? {
        val total = PdfiumNative.textCountChars.invoke(tp) as Int
        // An index outside the page text, including the -1 returned when no character is under the
        // point, yields no word.
        if (charIndex !in 0 until total) return null
        if (isWordBreak(unicodeAt(tp, charIndex))) return null
        // Grow outwards from the index until a break character is met on either side.
        var start = charIndex
        while (start > 0 && !isWordBreak(unicodeAt(tp, start - 1))) start--
        var end = charIndex + 1
        // end is exclusive, so the returned range covers exactly the word characters.
        while (end < total && !isWordBreak(unicodeAt(tp, end))) end++
        return start until end
    }

    private fun selectionRectsOnPage(range: IntRange, tp: MemorySegment): List<RectF> =
        LineRects.joined(textRects(tp, range.first, range.last - range.first + 1))

    private fun charBoxesOnPage(pageIndex: Int, tp: MemorySegment): FloatArray = charBoxesOf(pages[pageIndex], tp)

    private fun stampMaskOnPage(pageIndex: Int, tp: MemorySegment): BitSet = stampsOf(pages[pageIndex], tp)

    private fun stampTextOf(tp: MemorySegment, range: IntRange): String =
        text(tp, range.first, range.last - range.first + 1)

    private fun pageTextWithoutStamps(pageIndex: Int, tp: MemorySegment): String =
        textWithoutStamps(pages[pageIndex], tp)

    private fun textOfRange(tp: MemorySegment, range: IntRange): CharSequence =
        text(tp, range.first, range.last - range.first + 1)

    private fun pageHasCjk(pageIndex: Int, tp: MemorySegment): Boolean {
        val handle = pages[pageIndex]
        val found = handle?.cjk
        // The CJK result is cached on the page handle after the first check. When there is no
        // handle, it is recomputed on every call.
        if (found != null) return found
        val stripped = textWithoutStamps(handle, tp)
        val has = CjkText.hasCjk(stripped)
        handle?.cjk = has
        return has
    }

    private fun selectedTextOnPage(range: IntRange, boxes: FloatArray, tp: MemorySegment): String {
        val count = range.last - range.first + 1
        return SelectionText.quoted(
            text(tp, range.first, count),
            range.first,
            count,
            boxes,
        )
    }

    private fun searchPage(query: String, pageIndex: Int, tp: MemorySegment): List<SearchHit> {
        if (query.isBlank()) return emptyList()
        val hits = mutableListOf<SearchHit>()
        Arena.ofConfined().use { arena ->
            // PDFium's find takes a null-terminated wide (UTF-16LE) string.
            val needle = arena.allocate((query.length + 1) * 2L)
            query.forEachIndexed { i, c -> needle.set(UTF16_UNIT, i * 2L, c) }
            val search = PdfiumNative.textFindStart.invoke(tp, needle, PdfiumNative.cLong(0L), 0) as MemorySegment
            if (!PdfiumNative.isNull(search)) {
                try {
                    val total = PdfiumNative.textCountChars.invoke(tp) as Int
                    // At most 200 hits are collected per page; a hit with a negative start or
                    // non-positive length is skipped without counting toward that limit.
                    while (hits.size < 200 && PdfiumNative.textFindNext.invoke(search) as Int != 0) {
                        val start = PdfiumNative.textGetSchResultIndex.invoke(search) as Int
                        val length = PdfiumNative.textGetSchCount.invoke(search) as Int
                        if (start < 0 || length <= 0) continue
                        val rects = textRects(tp, start, length)
                        val snippetStart = (start - 40).coerceAtLeast(0)
                        // The snippet reaches up to 40 characters before the match and 40 after
                        // it, clamped to the page text. For example, a 5-character match at index
                        // 10 on a 30-character page gives a start of 0 and a length of min(85, 30)
                        // = 30.
                        val snippetLength = (length + 80).coerceAtMost(total - snippetStart)
                        // Line-break markers and runs of whitespace are collapsed to single
                        // spaces, so the snippet reads as one line.
                        val snippet = text(tp, snippetStart, snippetLength)
                            .replace("\uFFFE", " ")
                            .replace(Regex("\\s+"), " ")
                            .trim()
                        hits.add(SearchHit(pageIndex, start, length, snippet, rects))
                    }
                } finally {
                    // The find handle is closed even when reading a result throws, so the native
                    // search state is never leaked.
                    PdfiumNative.textFindClose.invoke(search)
                }
            }
        }
        return hits
    }

    private fun pageRawText(tp: MemorySegment): String =
        text(tp, 0, PdfiumNative.textCountChars.invoke(tp) as Int)

    private fun paintedRectsOnPage(page: MemorySegment): FloatArray? = PdfiumProbe.paintedRects(page.address())

    private fun regionCharsOnPage(pageIndex: Int, rect: RectF, tp: MemorySegment): List<PdfChar> {
        val handle = pages[pageIndex]
        val styles = handle?.styles ?: run {
            // When the style probe returns null, the region is reported as empty and nothing is
            // cached, so the probe runs again on the next call.
            val loaded = PdfiumProbe.charStyles(tp.address()) ?: return emptyList()
            handle?.styles = loaded
            loaded
        }
        // The region is widened by one unit on every side. The y axis points up here, so bottom is
        // the lower bound and top is the upper.
        val lo = rect.left - 1f
        val hi = rect.right + 1f
        val bot = rect.bottom - 1f
        val top = rect.top + 1f
        val out = ArrayList<PdfChar>()
        for (i in 0 until styles.count) {
            val cl = styles.left(i)
            val cr = styles.right(i)
            val cb = styles.bottom(i)
            val ct = styles.top(i)
            // Boxes with zero or negative width or height are skipped.
            if (cr > cl && ct > cb) {
                val cx = (cl + cr) / 2f
                val cy = (cb + ct) / 2f
                // Characters are taken by their centre point.
                if (!(cx < lo) && !(cx > hi) && !(cy < bot) && !(cy > top)) {
                    val font = styles.fontName(i).lowercase()
                    // A character counts as bold when the 0x00040000 flag bit is set or when its
                    // lowercased font name contains one of the bold markers.
                    val bold = styles.flags(i) and 0x00040000 != 0 || BOLD_FONT_MARKERS.any { font.contains(it) }
                    out.add(
                        PdfChar(
                            i, cl, cb, cr, ct, styles.size(i), bold,
                            styles.unicode(i), styles.originX(i), styles.originY(i),
                        ),
                    )
                }
            }
        }
        return out
    }
}
