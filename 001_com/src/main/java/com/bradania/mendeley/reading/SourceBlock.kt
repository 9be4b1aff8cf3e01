package com.bradania.mendeley.reading

import com.bradania.zotero.reading.LinePdfMap
import android.graphics.RectF
import com.bradania.mendeley.annotations.StoredHighlight
import org.json.JSONArray
import org.json.JSONObject

class SourceBlock(
    val id: String,
    val text: String,
    val lines: List<SourceLine>,
    // Section path segments from the AST.
    val sectionPath: List<String> = emptyList(),
    /** Line-join basis lines for this block, if known. */
    val lineJoinLines: List<LineJoinBasis.Line>? = null,
    /** AST block kind; null when the AST gives none. */
    val kind: String? = null
) {
    class SourceLine(
        val pageIndex: Int,
        val rect: RectF,
        val pdfStartIndex: Int,
        val length: Int,
        val blockTextOffset: Int,
        // This line's mutations relative to the PDF text, so a quad's exact PDF
        // selection can be recovered even when the AST line text is not a raw
        // substring of the PDF.
        val insertedSpaces: List<Int> = emptyList(),
        val omittedCharacters: List<Int> = emptyList()
    ) {
        val pdfEnd: Int
            get() = LinePdfMap.spanEnd(
                pdfStartIndex,
                length,
                insertedSpaces,
                omittedCharacters
            )
    }

    /**
     * The line-join basis for [displayText]. Applied only when [displayText]
     * is exactly this block's text and the basis is not the identity;
     * otherwise `null`, and the caller keeps its value unchanged.
     */
    fun lineJoinBasis(displayText: String?): LineJoinBasis? {
        val lines = lineJoinLines ?: return null
        // A null display text never matches, even for a block with empty text.
        if (displayText == null || displayText != text) return null
        return LineJoinBasis.of(text, lines)?.takeIf { !it.isIdentity }
    }

    fun makeAnchorJson(start: Int, end: Int): JSONObject? {
        // The range is half-open and must be non-empty and inside the text; otherwise no anchor is
        // produced.
        if (start < 0 || end > this.text.length || end <= start) return null
        // Context is up to 32 characters on each side, clipped at the text edges. For example,
        // start 10 gives a prefix from 0 to 10.
        val prefixStart = (start - QUOTE_CONTEXT_LENGTH).coerceAtLeast(0)
        val suffixEnd = (end + QUOTE_CONTEXT_LENGTH).coerceAtMost(this.text.length)
        return JSONObject()
            .put("blockID", this.id)
            .put("sectionPath", JSONArray(this.sectionPath))
            .put(
                "range",
                JSONObject()
                    .put("location", start)
                    .put("length", end - start)
            )
            .put(
                "quote",
                JSONObject()
                    .put("exact", this.text.substring(start, end))
                    .put("prefix", this.text.substring(prefixStart, start))
                    .put("suffix", this.text.substring(end, suffixEnd))
            )
            .put("normalizerVersion", NORMALIZER_VERSION)
            .put("sourceContentSha1", "")
    }

    /**
     * Inverse of [characterRange]: the PDF character ranges, each paired with
     * its page index, covering the block-text range [start, end). Goes through
     * each source line's inverse map.
     */
    fun pdfRanges(start: Int, end: Int): List<Pair<Int, IntRange>> = lines.flatMap { line ->
        if (line.pdfStartIndex < 0 || line.length <= 0) return@flatMap emptyList()
        val lineEnd = line.blockTextOffset + line.length
        val from = maxOf(start, line.blockTextOffset)
        val to = minOf(end, lineEnd)
        // The line lies outside the requested range, so it contributes nothing.
        if (from >= to) return@flatMap emptyList()
        LinePdfMap.ranges(
            line.pdfStartIndex,
            from - line.blockTextOffset,
            to - line.blockTextOffset,
            line.insertedSpaces,
            line.omittedCharacters
        ).map { line.pageIndex to it }
    }

    /**
     * The landing range of an annotation in this block. A row with a character
     * identity lands only where the AST maps those characters to this block;
     * identity-free rows fall back to [textRange].
     */
    fun markupRange(annotation: StoredHighlight): IntRange? {
        // Rows with a character identity never fall back to geometry here. If the AST does not map
        // them to this block, the result is null.
        val glyphs = annotation.glyphCharacters ?: return textRange(annotation)
        return characterRange(annotation.pageIndex, glyphs)
    }

    /**
     * [markupRange] with a caller-supplied [ladder] for rows without a
     * character identity.
     */
    fun landedRange(
        annotation: StoredHighlight,
        ladder: () -> IntRange?
    ): IntRange? {
        val characters = annotation.glyphCharacters ?: return ladder()
        return characterRange(annotation.pageIndex, characters)
    }

    /** The block-text range whose PDF characters on [pageIndex] fall inside [characters]. */
    fun characterRange(pageIndex: Int, characters: List<IntRange>): IntRange? {
        // An empty identity matches nothing. This also protects the first() and last() calls
        // below.
        if (characters.isEmpty()) return null
        var start = Int.MAX_VALUE
        var end = Int.MIN_VALUE
        lines.forEach { line ->
            if (line.pageIndex != pageIndex || line.pdfStartIndex < 0 || line.length <= 0) return@forEach
            // Cheap reject of whole lines using the outer bounds of the runs. This relies on
            // [characters] being sorted ascending, which [covers] also needs for its binary
            // search.
            if (line.pdfEnd <= characters.first().first ||
                line.pdfStartIndex > characters.last().last
            ) return@forEach
            // Inserted spaces exist only in the block text and have no PDF character, so they are
            // skipped rather than mapped to a neighbour's index.
            val inserted = line.insertedSpaces.toHashSet()
            for (u in 0 until line.length) {
                if (u in inserted) continue
                val c = LinePdfMap.startIndex(
                    line.pdfStartIndex,
                    u,
                    line.insertedSpaces,
                    line.omittedCharacters
                )
                if (covers(characters, c)) {
                    start = minOf(start, line.blockTextOffset + u)
                    end = maxOf(end, line.blockTextOffset + u + 1)
                }
            }
        }
        // Mapped offsets can run past the block text when line lengths disagree with it, so the
        // end is clamped. A line that only reaches beyond the text then yields null.
        val clampedEnd = minOf(end, text.length)
        return if (start < clampedEnd) start until clampedEnd else null
    }

    /**
     * The block-text range of an annotation from its stored anchor when it
     * names this block, otherwise estimated from its page rects overlapping
     * the source lines.
     */
    fun textRange(annotation: StoredHighlight): IntRange? {
        if (annotation.anchorBlockId == id) {
            annotation.anchorRange?.let {
                val start = it.first.coerceIn(0, text.length)
                // The stored range is inclusive, so one is added to make the end exclusive. Start
                // is clamped first, so end is never below it.
                val end = (it.last + 1).coerceIn(start, text.length)
                if (end > start) return start until end
            }
        }
        var start = Int.MAX_VALUE
        var end = Int.MIN_VALUE
        annotation.pageRects.forEach { rect ->
            lines.forEach { line ->
                if (line.pageIndex != annotation.pageIndex || line.length <= 0) return@forEach
                // Line rects have top greater than bottom, so top minus bottom is a height. A page
                // rect counts only if it covers at least 40% of the line's height. This keeps a
                // highlight on one line from bleeding into the lines above and below.
                val vertOverlap = minOf(line.rect.top, rect.top) - maxOf(line.rect.bottom, rect.bottom)
                val lineHeight = line.rect.top - line.rect.bottom
                if (lineHeight <= 0f || vertOverlap < lineHeight * 0.4f) return@forEach
                val left = maxOf(line.rect.left, rect.left)
                val right = minOf(line.rect.right, rect.right)
                if (right <= left) return@forEach
                // This guards against division by zero for degenerate zero-width rects.
                val lineWidth = line.rect.width().coerceAtLeast(1f)
                // Horizontal position is turned into a character offset in proportion to width.
                // With a width of 100, a length of 50 and a left edge 30 in, the start is 15.
                // Start truncates, but end adds 0.5 to round, so a partly covered last character
                // is included.
                start = minOf(start, line.blockTextOffset + ((left - line.rect.left) / lineWidth * line.length).toInt().coerceIn(0, line.length))
                end = maxOf(end, line.blockTextOffset + ((right - line.rect.left) / lineWidth * line.length + 0.5f).toInt().coerceIn(0, line.length))
            }
        }
        return if (start < end) start until end else null
    }

    companion object {
        const val QUOTE_CONTEXT_LENGTH = 32
        const val NORMALIZER_VERSION = 1

        /**
         * The reflow keep-or-demote rule: a row whose character identity none
         * of the rebuilt blocks can map is kept with its identity cleared, so
         * the geometric ladder can still place it. Returns [rows] itself when
         * nothing changed.
         */
        fun keepLanded(
            rows: List<StoredHighlight>,
            blocks: Collection<SourceBlock>
        ): List<StoredHighlight> {
            // Fast path: with no character identities there is nothing to demote.
            if (rows.none { it.glyphCharacters != null }) return rows
            var changed = false
            val out = rows.map { row ->
                val characters = row.glyphCharacters ?: return@map row
                // A row is kept as is if any single rebuilt block maps its characters on its page.
                if (blocks.any { it.characterRange(row.pageIndex, characters) != null }) {
                    return@map row
                }
                changed = true
                // Only the identity is cleared. The row then falls back to the geometric ladder in
                // [markupRange] and [landedRange].
                row.copy(glyphCharacters = null)
            }
            // The input list is returned unchanged when nothing was demoted, so callers can detect
            // "no change" by identity.
            return if (changed) out else rows
        }

        /** Binary search: whether [c] lies inside one of the sorted [runs]. */
        fun covers(runs: List<IntRange>, c: Int): Boolean {
            var lo = 0
            var hi = runs.size - 1
            while (lo <= hi) {
                // An unsigned shift keeps the midpoint correct even if lo + hi overflows Int.
                val mid = (lo + hi) ushr 1
                val run = runs[mid]
                when {
                    c < run.first -> hi = mid - 1
                    c > run.last -> lo = mid + 1
                    else -> return true
                }
            }
            return false
        }

        /**
         * Parse all source blocks from a document AST.
         *
         * [lineJoinRecords] are per-block basis records keyed by block index.
         * When absent for a block, the basis is derived from the AST's
         * `lineMap`.
         */
        fun parseAll(
            astJson: String,
            lineJoinRecords: Map<Int, List<LineJoinBasis.Line>> = emptyMap()
        ): Map<String, SourceBlock> {
            val ast = JSONObject(astJson)
            val blocksArray = ast.optJSONArray("blocks") ?: return emptyMap()
            val result = mutableMapOf<String, SourceBlock>()
            for (i in 0 until blocksArray.length()) {
                val blockObj = blocksArray.getJSONObject(i)
                // Blocks without quads are not included in the result at all.
                val quads = blockObj.optJSONArray("quads") ?: continue
                val lineMap = blockObj.optJSONArray("lineMap")
                val lines = (0 until quads.length()).map { idx ->
                    val quad = quads.getJSONObject(idx)
                    val topLeft = quad.getJSONObject("top_left")
                    val bottomRight = quad.getJSONObject("bottom_right")
                    // lineMap entries are matched to quads by position. A missing entry leaves
                    // that line unmapped.
                    val mapEntry = lineMap?.optJSONObject(idx)
                    SourceLine(
                        pageIndex = quad.getInt("page") - 1,
                        rect = RectF(
                            topLeft.getDouble("x").toFloat(),
                            topLeft.getDouble("y").toFloat(),
                            bottomRight.getDouble("x").toFloat(),
                            bottomRight.getDouble("y").toFloat()
                        ),
                        pdfStartIndex = mapEntry?.optInt("pdfStartIndex", -1) ?: -1,
                        length = mapEntry?.optInt("utf16Length", 0) ?: 0,
                        blockTextOffset = mapEntry?.optInt("blockTextOffset", 0) ?: 0,
                        insertedSpaces = ints(mapEntry?.optJSONArray("insertedSpaces")),
                        omittedCharacters = ints(mapEntry?.optJSONArray("omittedCharacters"))
                    )
                }
                val sectionSegments =
                    blockObj.optJSONArray("sectionPath")?.let { arr ->
                        (0 until arr.length()).map { arr.optString(it) }
                    }
                val joinLines: List<LineJoinBasis.Line>? =
                    lineJoinRecords[i] ?: LineJoinRecords.lines(lineMap)
                val id = blockObj.getString("id")
                // A block whose id repeats an earlier one replaces it in the map.
                result[id] = SourceBlock(
                    id = id,
                    text = blockObj.optString("text"),
                    lines = lines,
                    sectionPath = sectionSegments ?: emptyList(),
                    lineJoinLines = joinLines,
                    kind = blockObj.optString("kind").ifEmpty { null }
                )
            }
            return result
        }
    }
}

/** The integers of [array]; an absent array yields none. */
private fun ints(array: JSONArray?): List<Int> =
    if (array == null) emptyList() else List(array.length()) { array.optInt(it) }
