/*
 * Turns a translation cache's overlayAst JSON into OverlayBlock values, each holding lines with a
 * normalized rect, a page index and optional metrics. Parsing makes one pass over the blocks
 * array, and byId then indexes the result. A table of typical line heights for each half-point
 * font size is built from the parsed lines on the first lookup. The lineMap array is read in step
 * with quads, by position.
 */
package com.bradania.zotero.translation

import com.bradania.mendeley.translation.OverlayLine
import com.bradania.mendeley.translation.PdfRect
import org.json.JSONArray
import org.json.JSONObject

/**
 * A minimal reader for the cache file's `overlayAst`: blocks with a `kind`, a `textLength`
 * (UTF-16 length of the block text) and line quads mapped to a page index, a rect and optional
 * per-line UTF-16 length and font size. Spans/tokens are not modelled.
 */
class OverlayAst(val blocks: List<OverlayBlock>) {
    // The first block with a given id wins.
    val byId: Map<String, OverlayBlock> = buildMap {
        for (b in blocks) if (!containsKey(b.id)) put(b.id, b)
    }

    companion object {
        /** Parses an `overlayAst` JSON string; a missing `blocks` array yields no blocks. */
        fun parse(astJson: String): OverlayAst {
            // Malformed JSON, or a quad missing a corner or coordinate, throws from org.json and
            // fails the whole parse rather than one block.
            val root = JSONObject(astJson)
            val arr = root.optJSONArray("blocks") ?: return OverlayAst(emptyList())
            val blocks = ArrayList<OverlayBlock>(arr.length())
            for (i in 0 until arr.length()) {
                val b = arr.getJSONObject(i)
                // A block without quads is dropped entirely, so it is absent from byId as well.
                val quads = b.optJSONArray("quads") ?: continue // skip blocks without geometry
                // lineMap entries pair with quads by position; a missing array or entry leaves
                // that line on the page fallback with no length or font size.
                val lineMap = b.optJSONArray("lineMap")
                val lines = (0 until quads.length()).map { j ->
                    val q = quads.getJSONObject(j)
                    val tl = q.getJSONObject("top_left")
                    val br = q.getJSONObject("bottom_right")
                    val x0 = tl.getDouble("x").toFloat(); val y0 = tl.getDouble("y").toFloat()
                    // Example: top_left (100, 60) and bottom_right (20, 50) end up as the rect
                    // (20, 50, 100, 60).
                    val x1 = br.getDouble("x").toFloat(); val y1 = br.getDouble("y").toFloat()
                    // Corner assignment is not guaranteed; normalize to a rect.
                    val m = lineMap?.optJSONObject(j)
                    // With no lineMap pageIndex, a quad with page 3 lands on pageIndex 2.
                    OverlayLine(
                        // lineMap pageIndex is 0-based; the `page` field is 1-based.
                        // Prefer pageIndex, fall back to page-1.
                        pageIndex = when {
                            // An explicit lineMap pageIndex takes priority over the quad's own
                            // page number.
                            m != null && m.has("pageIndex") -> m.getInt("pageIndex")
                            else -> q.getInt("page") - 1
                        },
                        rect = PdfRect(minOf(x0, x1), minOf(y0, y1), maxOf(x0, x1), maxOf(y0, y1)),
                        utf16Length = if (m != null && m.has("utf16Length")) m.getInt("utf16Length") else null,
                        fontSize = if (m != null && m.has("fontSize")) m.getDouble("fontSize").toFloat() else null,
                    )
                }
                // id is required and throws when absent; a missing kind reads as an empty string,
                // textLength counts the UTF-16 units of text, and an empty captionBlockId becomes
                // null.
                blocks.add(
                    OverlayBlock(
                        id = b.getString("id"),
                        kind = b.optString("kind"),
                        textLength = b.optString("text").length,
                        captionBlockId = b.optString("captionBlockId").takeIf { it.isNotEmpty() },
                        lines = lines,
                    ),
                )
            }
            return OverlayAst(blocks)
        }
    }

    // Per font-size line-height table: for each size class, the median of the taller half of
    // its line heights. Figure, table and equation lines are excluded, as are lines taller than
    // 1.9x their font size. Built lazily once.
    private val typeLineHeights: Map<Int, Float> by lazy {
        // Heights are grouped by sizeKey, the same bucketing typeLineHeight uses to look them up.
        val samples = HashMap<Int, MutableList<Float>>()
        for (block in blocks) {
            // These kinds are skipped because their line boxes do not follow running text spacing.
            if (block.kind == "figure" || block.kind == "table" || block.kind == "equation") continue
            for (l in block.lines) {
                val fs = l.fontSize ?: continue
                val h = l.rect.height
                // A line taller than 1.9x its font size likely spans more than one text line and
                // would inflate the table.
                if (fs <= 0f || h <= 0f || h > fs * 1.9f) continue // exclude wrapped counts
                // A bucket's list is created only when a sample is added, so no list reaching the
                // median step is empty; with an odd count such as [10, 11, 12] the upper half is
                // [11, 12] and the result is 12.
                samples.getOrPut(sizeKey(fs)) { ArrayList() }.add(h)
            }
        }
        // Sorting then keeping the upper half and taking its middle gives roughly the 75th
        // percentile; for heights [10, 11, 12, 14] the upper half is [12, 14] and the result is
        // 14.
        samples.mapValues { (_, hs) -> hs.sorted().let { it.subList(it.size / 2, it.size) }.let { it[it.size / 2] } }
    }

    /** Line height for a font size, or null if no sampled line has that size. */
    fun typeLineHeight(fontSize: Float): Float? = typeLineHeights[sizeKey(fontSize)]

    /**
     * Font sizes are bucketed to the nearest half point, so 9.8 and 10.1 both map to key 20.
     */
    private fun sizeKey(fontSize: Float) = Math.round(fontSize * 2)
}
