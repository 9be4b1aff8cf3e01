package com.bradania.mendeley.reading

import android.graphics.RectF
import com.bradania.mendeley.annotations.StoredHighlight
import kotlin.math.max
import kotlin.math.min

/**
 * One text block parsed from the AST cache, with each rendered line's PDF quad and UTF-16 range.
 * Lines without offsets (`pdfStartIndex` of -1) or without length are never mapped. All offsets
 * are UTF-16 code units.
 */
internal class SourceBlock(
    val id: String,
    val text: String,
    val lines: List<SourceLine>,
    val sectionPath: List<String> = emptyList(),
    /** Per-line join records for this block, or null when none are available. */
    val lineJoinLines: List<LineJoinBasis.Line>? = null,
) {
    /**
     * The record-derived join basis for this block's display text. Null when there are no
     * records, when [displayText] is not exactly this block's `text`, or when the basis is
     * identical to plain joining.
     */
    fun lineJoinBasis(displayText: String?): LineJoinBasis? {
        val records = lineJoinLines ?: return null
        // Records describe this block's own text, so a basis is only built when the display text
        // matches it exactly.
        if (displayText == null || displayText != text) return null
        return LineJoinBasis.of(text, records)?.takeUnless { it.isIdentity }
    }

    class SourceLine(
        val pageIndex: Int,
        val rect: RectF,
        /** Offset into the page's text; -1 when the line has no offset. */
        val pdfStartIndex: Int,
        val length: Int,
        /** This line's offset in the block's `text`. */
        val blockTextOffset: Int,
    )

    /**
     * Anchor JSON for the range [start, end) of this block's text, with surrounding quote context,
     * or null when the range is invalid.
     */
    fun makeAnchorJson(start: Int, end: Int): org.json.JSONObject? {
        /**
         * Also rejects empty ranges, so an anchor never has an empty exact quote.
         */
        if (start < 0 || end > text.length || end <= start) return null
        /**
         * Context is cut at the block's edges, so prefix and suffix may be shorter than
         * QUOTE_CONTEXT_LENGTH.
         */
        val quoteStart = (start - QUOTE_CONTEXT_LENGTH).coerceAtLeast(0)
        val quoteEnd = (end + QUOTE_CONTEXT_LENGTH).coerceAtMost(text.length)
        return org.json.JSONObject()
            .put("blockID", id)
            .put("sectionPath", org.json.JSONArray(sectionPath))
            .put("range", org.json.JSONObject().put("location", start).put("length", end - start))
            .put("quote", org.json.JSONObject()
                .put("exact", text.substring(start, end))
                .put("prefix", text.substring(quoteStart, start))
                .put("suffix", text.substring(end, quoteEnd)))
            .put("normalizerVersion", NORMALIZER_VERSION)
            .put("sourceContentSha1", "")
    }

    /**
     * Maps the range [start, end) of block text onto `(pageIndex, PDF text range)` pairs, one per
     * intersecting line. Lines without offsets or outside the range are skipped.
     */
    fun pdfRanges(start: Int, end: Int): List<Pair<Int, IntRange>> = lines.mapNotNull { line ->
        if (line.pdfStartIndex < 0 || line.length <= 0) return@mapNotNull null
        val lineStart = line.blockTextOffset
        val lineEnd = lineStart + line.length
        val intersectionStart = maxOf(start, lineStart)
        val intersectionEnd = minOf(end, lineEnd)
        if (intersectionStart >= intersectionEnd) return@mapNotNull null
        // The line's PDF text is assumed to run parallel to its block text, so the offset inside
        // the line carries over unchanged.
        val pdfStart = line.pdfStartIndex + (intersectionStart - lineStart)
        val pdfEnd = line.pdfStartIndex + (intersectionEnd - lineStart)
        line.pageIndex to (pdfStart until pdfEnd)
    }

    /**
     * Map an annotation onto this block's text: the stored anchor range when the anchor names this
     * block (clamped), otherwise the union of this block's line sub-ranges the quad geometry
     * covers, split by width share. Lines without text are ignored.
     */
    fun textRange(annotation: StoredHighlight): IntRange? {
        if (annotation.anchorBlockId == id) {
            annotation.anchorRange?.let { range ->
                val start = range.first.coerceIn(0, text.length)
                // The anchor range is inclusive, so its end is last + 1; clamping to start keeps
                // end from falling below start when the range runs past the text.
                val end = (range.last + 1).coerceIn(start, text.length)
                // An anchor that clamps to nothing falls through to the geometry mapping below.
                if (end > start) return start until end
            }
        }
        // Sentinels stay crossed unless some line matches, which makes the final check return
        // null.
        var start = Int.MAX_VALUE
        var end = Int.MIN_VALUE
        for (pageRect in annotation.pageRects) {
            for (line in lines) {
                if (line.pageIndex != annotation.pageIndex || line.length <= 0) continue
                // The rect must cover at least 40% of the line's height to count.
                val overlap = min(line.rect.top, pageRect.top) - max(line.rect.bottom, pageRect.bottom)
                val height = line.rect.top - line.rect.bottom
                if (height <= 0f || overlap < height * 0.4f) continue
                val overlapStart = maxOf(line.rect.left, pageRect.left)
                val overlapEnd = minOf(line.rect.right, pageRect.right)
                if (overlapEnd <= overlapStart) continue
                // Guards against division by zero on a degenerate zero-width rect.
                val width = line.rect.width().coerceAtLeast(1f)
                // Characters are assumed to share the line's width evenly: on a 100-wide line of
                // 20 units, an overlap starting 25 in maps to offset 5.
                val startInLine = ((overlapStart - line.rect.left) / width * line.length)
                    .toInt().coerceIn(0, line.length)
                // The end is rounded to nearest while the start is truncated, so an overlap ending
                // 52 in on that 100-wide, 20-unit line maps to 10.9, giving offset 10.
                val endInLine = ((overlapEnd - line.rect.left) / width * line.length + 0.5f)
                    .toInt().coerceIn(0, line.length)
                start = minOf(start, line.blockTextOffset + startInLine)
                end = maxOf(end, line.blockTextOffset + endInLine)
            }
        }
        // The result spans from the lowest to the highest covered offset, so any text between
        // separate matched lines is included.
        return if (start < end) start until end else null
    }

    companion object {
        /** Version of the text normalization recorded in anchors. */
        const val NORMALIZER_VERSION = 1

        /**
         * Number of UTF-16 units of prefix/suffix context stored with an anchor quote
         * (see [makeAnchorJson]).
         */
        const val QUOTE_CONTEXT_LENGTH = 32

        /**
         * Parse the AST cache's blocks keyed by id, skipping blocks without quads.
         * [lineJoinRecords], keyed by block index, take precedence over each block's own lineMap.
         */
        fun parseAll(
            astJson: String,
            lineJoinRecords: Map<Int, List<LineJoinBasis.Line>> = emptyMap(),
        ): Map<String, SourceBlock> {
            val blocks = org.json.JSONObject(astJson).optJSONArray("blocks") ?: return emptyMap()
            val result = LinkedHashMap<String, SourceBlock>()
            for (index in 0 until blocks.length()) {
                val block = blocks.getJSONObject(index)
                val quads = block.optJSONArray("quads") ?: continue
                val lineMap = block.optJSONArray("lineMap")
                val lines = (0 until quads.length()).map { lineIndex ->
                    val quad = quads.getJSONObject(lineIndex)
                    val topLeft = quad.getJSONObject("top_left")
                    val bottomRight = quad.getJSONObject("bottom_right")
                    // lineMap entries pair with quads by index; a missing entry leaves the line
                    // unmapped, with pdfStartIndex -1 and length 0.
                    val offsets = lineMap?.optJSONObject(lineIndex)
                    SourceLine(
                        pageIndex = quad.getInt("page") - 1,
                        rect = RectF(
                            topLeft.getDouble("x").toFloat(), topLeft.getDouble("y").toFloat(),
                            bottomRight.getDouble("x").toFloat(), bottomRight.getDouble("y").toFloat(),
                        ),
                        pdfStartIndex = offsets?.optInt("pdfStartIndex", -1) ?: -1,
                        length = offsets?.optInt("utf16Length", 0) ?: 0,
                        blockTextOffset = offsets?.optInt("blockTextOffset", 0) ?: 0,
                    )
                }
                val sectionPathArray = block.optJSONArray("sectionPath")
                val sectionPath = if (sectionPathArray != null) {
                    (0 until sectionPathArray.length()).map { sectionPathArray.optString(it) }
                } else {
                    null
                }
                // A later block with the same id replaces an earlier one while keeping the first
                // one's position in the map.
                result[block.getString("id")] = SourceBlock(
                    id = block.getString("id"),
                    text = block.optString("text"),
                    lines = lines,
                    sectionPath = sectionPath ?: emptyList(),
                    lineJoinLines = lineJoinRecords[index] ?: LineJoinRecords.lines(lineMap),
                )
            }
            return result
        }
    }
}
