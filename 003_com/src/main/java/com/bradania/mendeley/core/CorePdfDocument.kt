/*
 * Owns one native PDF handle and answers page-level queries: glyphs, assembled lines, artifacts,
 * glyph runs, structure, font names and line extracts. Each method is synchronized and returns
 * null once close has zeroed the handle. Page-indexed calls are also bounds-checked against
 * pageCount, which is fixed at construction. glyphs composes the others: it decodes the glyph
 * buffer, optionally attaches assembled lines, and attaches artifacts only when some glyph has the
 * ARTIFACT trait. Extracts opened with lines hold their own handles and are closed separately.
 */
package com.bradania.mendeley.core

import java.io.Closeable
import org.json.JSONArray

/** One open document at the core.
 *
 *  Every call is synchronized on the object, so closing during an in-flight
 *  load is a wait rather than a use-after-free — and callers must drop the
 *  object as well as [close] it, since there is no use after close. */
class CorePdfDocument(private var handle: Long) : Closeable {

    /**
     * This is read once at construction. A negative count from the core becomes 0, which then
     * rejects every page index.
     */
    val pageCount: Int = BradaniaCore.pdfPageCount(handle).coerceAtLeast(0)

    /** The page's characters, or null off a handle that is closed or past the
     *  end. [lines] folds the core's reading-order assembly into the same
     *  load. A failed line entry yields glyphs WITHOUT lines — callers fall
     *  back, never drop the page. */
    @Synchronized
    fun glyphs(page: Int, lines: Boolean = true): CorePageGlyphs? {
        // The bounds check comes before any core call, so out-of-range pages never reach the
        // native side.
        if (handle == 0L || page < 0 || page >= pageCount) return null
        // A decode failure here throws IllegalArgumentException out of glyphs; unlike
        // assembledLines, this call does not absorb it.
        val page0 = CorePageGlyphs.decode(
            BradaniaCore.pdfPageGlyphs(handle, page) ?: return null,
        )
        // When line assembly fails, the page keeps its glyphs without lines instead of being
        // dropped.
        val withLines = if (lines) assembledLines(page)?.let(page0::withLines) ?: page0
            else page0
        // Only pages that actually carry an overlay call the artifact entry.
        if (withLines.count.let { n -> (0 until n).none { withLines.has(it, CorePageGlyphs.ARTIFACT) } })
            // No glyph carries the ARTIFACT trait, so artifacts stays empty and the core is not
            // asked for any.
            return withLines
        // A null artifact answer is treated as no overlays, so the page is still returned.
        return withLines.withArtifacts(artifacts(page) ?: emptyList())
    }

    /** The core's reading-order assembly of a page — null off a closed
     *  handle or a page past the end, and when the entry declines or
     *  returns a buffer that does not decode. */
    @Synchronized
    fun assembledLines(page: Int): CoreAssembledLines? {
        if (handle == 0L || page < 0 || page >= pageCount) return null
        // Only a decode failure is absorbed here. Other exceptions still propagate.
        return try {
            // A null buffer from the core gives null without decode being called.
            BradaniaCore.linesAssemble(handle, page)?.let(CoreAssembledLines::decode)
        } catch (_: IllegalArgumentException) {
            null // a corrupt buffer — fail this entry only
        }
    }

    /** The page's detected print overlays. An empty list is a real answer. */
    @Synchronized
    fun artifacts(page: Int): List<CoreArtifact>? {
        if (handle == 0L || page < 0 || page >= pageCount) return null
        // A null from the core means no answer, as distinct from an empty list.
        return CoreArtifact.decodeAll(BradaniaCore.pdfPageArtifacts(handle, page) ?: return null)
    }

    /** The embedded file's logical structure — null off a closed handle or
     *  when the core declines. */
    @Synchronized
    fun embeddedStructure(pages: Int = -1): CoreEmbeddedStructure? {
        if (handle == 0L) return null
        return CoreEmbeddedStructure.decode(
            BradaniaCore.pdfEmbeddedStructure(handle, pages) ?: return null,
        )
    }

    /** Base names of the embedded fonts, at most [maxNames]; null off a
     *  closed handle or when the core declines. */
    @Synchronized
    fun fontNames(maxPages: Int, maxNames: Int): List<String>? {
        if (handle == 0L) return null
        // The answer is parsed as a JSON array of strings; a malformed answer throws a
        // JSONException out of this call.
        val array = JSONArray(String(BradaniaCore.pdfFontNames(handle, maxPages, maxNames) ?: return null))
        return List(array.length(), array::getString)
    }

    /** Each requested page rectangle's ink, as character-index runs — null
     *  on a closed handle or a page past the end. Rectangles without four
     *  coordinates or with a non-finite one are skipped. */
    @Synchronized
    fun glyphRuns(page: Int, rects: List<DoubleArray>): CoreGlyphRuns? {
        if (handle == 0L || page < 0 || page >= pageCount) return null
        // The rectangles are sent as a JSON array of four-number arrays. For example, two valid
        // rectangles become [[0.0,0.0,10.0,5.0],[1.0,2.0,3.0,4.0]].
        val json = buildString {
            append('[')
            for (rect in rects) {
                // Invalid rectangles are dropped without notice, so the core can receive an empty
                // array [] when none are valid.
                if (rect.size != 4) continue
                if (!rect.all(Double::isFinite)) continue
                // A length above 1 means at least one rectangle already follows the opening
                // bracket, so a separator is needed.
                if (length > 1) append(',')
                rect.joinTo(this, prefix = "[", postfix = "]", separator = ",")
            }
            append(']')
        }.toByteArray(Charsets.UTF_8)
        return CoreGlyphRuns.decode(
            BradaniaCore.pdfGlyphRuns(handle, page, json) ?: return null,
        )
    }

    /** Open the line structure over [table] — null off a closed handle or
     *  when the core declines the table. */
    @Synchronized
    fun lines(table: ByteArray, page: Int = -1): CoreLines? {
        if (handle == 0L) return null
        // The page goes to the core unchanged, the default -1 included, with none of the bounds
        // checks the page queries apply.
        val lines = BradaniaCore.linesOpen(handle, page, table)
        // Only a positive value is a usable structure handle.
        return if (lines > 0) CoreLines(lines) else null
    }

    @Synchronized
    override fun close() {
        // Zero marks the document as closed, so a second close is a no-op and every other call
        // returns null.
        if (handle == 0L) return
        BradaniaCore.pdfClose(handle)
        handle = 0
    }
}
