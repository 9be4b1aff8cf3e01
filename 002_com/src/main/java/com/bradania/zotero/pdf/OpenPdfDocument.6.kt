package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.core.CorePdf
import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.reading.SectionAnchor
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

class OpenPdfDocument private constructor(
    private val source: DocumentSource,
    private val pages: LinkedHashMap<Int, PageHandle>,
) {
    private class PageHandle(val page: MemorySegment, val tp: MemorySegment)

    private class ProbedPage(
        val styles: CharStyles,
        val lineRects: FloatArray?,
        val painted: FloatArray?,
        val pageBox: RectF?,
        val rawText: String,
    )

    companion object {
    }

    /**
     * Characters under [rect] (page-point space). Empty when the page's text
     * cannot be read.
     */
    suspend fun regionChars(pageIndex: Int, rect: RectF): List<PdfChar> =
        withTextPage(pageIndex, true) { page, tp ->
            val chars = mutableListOf<PdfChar>()
            // The 3-point margin keeps glyphs whose boxes sit on the rect edge. For a rect
            // 100..200 wide, chars from 97 to 203 qualify.
            val pad = 3.0f
            val left = (rect.left - pad).toDouble()
            val right = (rect.right + pad).toDouble()
            val top = (rect.top + pad).toDouble()
            val bottom = (rect.bottom - pad).toDouble()
            val total = PdfiumNative.textCountChars.invoke(tp) as Int
            for (i in 0 until total) {
                val unicode = PdfiumNative.textGetUnicode.invoke(tp, i) as Int
                // NUL, LF and CR carry no printable glyph and are never returned as chars.
                if (unicode == 0 || unicode == 0x0a || unicode == 0x0d) continue
                // Chars with no readable box are skipped instead of ending the scan.
                val box = PdfiumNative.charBox(page, tp, i) ?: continue
                // Page space has y growing upward, so top is the larger y. A char is kept only
                // when its whole box lies inside the padded rect; a box crossing any edge is
                // dropped.
                if (box.x1 < left || box.x0 > right || box.y0 < bottom || box.y1 > top) continue
                chars.add(PdfChar(unicode, box.x0, box.y0, box.x1, box.y1))
            }
            chars
        } ?: emptyList()

    /**
     * Horizontal/vertical rules near [rect], in page-point space, folded by
     * [Rule.fold]. Empty when the page's painted rects are unavailable.
     */
    suspend fun regionRules(pageIndex: Int, rect: RectF): List<Rule> {
        val ops = paintedRects(pageIndex) ?: return emptyList()
        val rects = ops.rects ?: return emptyList()
        val out = mutableListOf<Rule>()
        val pad = 3f
        for (r in rects) {
            // The test uses the same 3-point margin as regionChars, so rules touching the region
            // still count.
            if (r.right < rect.left - pad || r.left > rect.right + pad ||
                r.top < rect.bottom - pad || r.bottom > rect.top + pad
            ) continue
            val w = r.right - r.left
            val h = r.top - r.bottom
            // Thin wide rects become horizontal rules at their middle y, with the thickness kept
            // as the rule weight. A 40 x 1 rect qualifies; a 10 x 1 rect is too short.
            if (h <= 2.5f && w >= 15f) {
                val y = (r.top + r.bottom) / 2f
                out.add(Rule(r.left, y, r.right, y, h))
            } else if (w <= 2.5f && h >= 6f) {
                val x = (r.left + r.right) / 2f
                out.add(Rule(x, r.bottom, x, r.top, w))
            }
        }
        return Rule.fold(out)
    }

    /**
     * Reads a page's structure in one TextPage session: char styling, line
     * rects, painted rects, the page box and the raw text; the lines are then
     * assembled by [CoreLineAssembly], using [glyphs] when they are usable.
     *
     * Threading contract: this function keeps exactly one outstanding
     * [withTextPage] section and assembles everything else from returned
     * snapshots.
     */
    suspend fun pageScan(
        pageIndex: Int,
        debug: ((String) -> Unit)? = null,
        glyphs: CorePageGlyphs? = null,
        sectionAnchors: List<SectionAnchor> = emptyList(),
    ): PageScan {
        val usableGlyphs = CoreLineAssembly.usable(glyphs)
        // Clip data is captured only when no usable core glyphs exist, so the fallback paths get
        // clipped painted text.
        val withClip = usableGlyphs == null
        // Everything needing the live TextPage is copied into ProbedPage here, so the assembly
        // below never touches native handles.
        val probed = withTextPage(pageIndex, true) { page, tp ->
            ProbedPage(
                styles = collectStyles(tp),
                lineRects = PdfAnchorMatch.lineRects(tp),
                painted = PdfPaintCapture.paintedText(page, tp, withClip),
                pageBox = pageBox(page),
                rawText = PdfAnchorMatch.rawText(tp),
            )
        }
        // A page whose text cannot be read yields an empty scan instead of failing.
        val scanProbed = probed ?: return PageScan.EMPTY
        val read = CoreLineAssembly.pageLines(
            pageIndex = pageIndex,
            glyphs = glyphs,
            styles = scanProbed.styles,
            lineRects = scanProbed.lineRects,
            read = {
                val rects = scanProbed.lineRects ?: FloatArray(0)
                List(rects.size / 4) { index ->
                    CoreLineInput.Line(
                        index,
                        rects[index * 4],
                        rects[index * 4 + 1],
                        rects[index * 4 + 2],
                        rects[index * 4 + 3],
                    )
                }
            },
            sectionAnchors = sectionAnchors,
            debug = debug,
            coreInput = {
                parsePdfTool(pageIndex, withClip)?.let { output -> PdfCoreBridge.lines(output, scanProbed.styles) }
                    ?: PdfCoreBridge.LineCharacterRead()
            },
            write = {
                emptyList<CoreLineAssembly.CoreLine>()
            },
        )
        return PageScan(
            lines = read.lines,
            rawText = scanProbed.rawText,
            painted = scanProbed.painted?.let { PaintOps.of(it) },
            pageBox = scanProbed.pageBox,
            coreLines = read.throughCoreGlyphs,
            coreCharacterGlyphs = read.characterGlyphs,
        )
    }

    /** Opens the source file with the core glyph reader; null when the source has no file. */
    fun openCoreGlyphs(): CorePdfDocument? =
        source.file?.let { CorePdf.open(it) }

    /**
     * Pairs each character of the page with its core glyph and its unicode
     * value. Null when [glyphs] is truncated or the join fails.
     */
    suspend fun glyphCharacters(pageIndex: Int, glyphs: CorePageGlyphs): PageGlyphCharacters? {
        // A truncated glyph list cannot be joined one-to-one with the page's characters, so no
        // pairing is tried.
        if (glyphs.truncated) return null
        val styles = withTextPage(pageIndex, true) { _, tp -> collectStyles(tp) } ?: return null
        val join = CoreGlyphJoin.of(styles, glyphs) ?: return null
        val glyphOfCharacter = join.glyphOfCharacter
        val unicodes = IntArray(styles.count) { styles.unicode(it) }
        return PageGlyphCharacters(glyphOfCharacter, unicodes)
    }

    /** The page's media box, falling back to its bounding box; null when the page cannot be loaded. */
    suspend fun mediaBox(pageIndex: Int): RectF? = pdfium(true) {
        // A page already held open is reused and left open; only a page loaded here is closed
        // afterwards.
        val handle = pages[pageIndex]
        if (handle != null) {
            return@pdfium ownMediaBox(handle.page) ?: pageBox(handle.page)
        }
        val page = PdfiumNative.loadPage.invoke(doc, pageIndex) as MemorySegment
        // A page that fails to load yields null, and there is nothing to close.
        if (PdfiumNative.isNull(page)) return@pdfium null
        try {
            ownMediaBox(page) ?: pageBox(page)
        } finally {
            PdfiumNative.closePage.invoke(page)
        }
    }

    private fun ownMediaBox(page: MemorySegment): RectF? {
        // The media-box entry point may be missing from the native binding; the caller then falls
        // back to the bounding box.
        val media = PdfiumNative.pageGetMediaBox ?: return null
        return Arena.ofConfined().use { arena ->
            // Four floats, filled as left, bottom, right, top.
            val sides = arena.allocate(ValueLayout.JAVA_FLOAT, 4L)
            // The media-box call writes left, bottom, right, top into four float slots at byte
            // offsets 0, 4, 8, 12, so each side gets its own 4-byte slice of one allocation.
            val read = media.invoke(page, sides, sides.asSlice(4L), sides.asSlice(8L), sides.asSlice(12L)) as Int
            if (read == 0) {
                null
            } else {
                // PageBox.of is fed the slots as left, top, right, bottom (offsets 0, 12, 8, 4),
                // reordering the left, bottom, right, top layout the native call filled.
                PageBox.of(
                    sides.get(ValueLayout.JAVA_FLOAT, 0L),
                    sides.get(ValueLayout.JAVA_FLOAT, 12L),
                    sides.get(ValueLayout.JAVA_FLOAT, 8L),
                    sides.get(ValueLayout.JAVA_FLOAT, 4L),
                )
            }
        }
    }

    private fun pageBox(page: MemorySegment): RectF? {
        val bound = PdfiumNative.getPageBoundingBox ?: return null
        return Arena.ofConfined().use { arena ->
            val r = arena.allocate(PdfiumNative.FS_RECTF)
            if (bound.invoke(page, r) as Int == 0) {
                null
            } else {
                // The FS_RECTF fields are read in their struct order at offsets 0, 4, 8, 12 and
                // passed through without reordering.
                PageBox.of(
                    r.get(ValueLayout.JAVA_FLOAT, 0L),
                    r.get(ValueLayout.JAVA_FLOAT, 4L),
                    r.get(ValueLayout.JAVA_FLOAT, 8L),
                    r.get(ValueLayout.JAVA_FLOAT, 12L),
                )
            }
        }
    }
}
