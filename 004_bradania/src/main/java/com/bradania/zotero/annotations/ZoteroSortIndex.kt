package com.bradania.zotero.annotations

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

/**
 * Computes Zotero's `annotationSortIndex` from an annotation's position.
 *
 * The index has the form `pageIndex(5)|offset(6)|top(5)`, each part zero-padded
 * and joined by `|`. Rects use a bottom-left origin and are converted to a
 * top-down distance using the page height. Without a usable rect or page height
 * the offset and top parts are zero.
 */
object ZoteroSortIndex {

    /** Supplies a page's height in PDF points, for the top-down Y conversion. */
    interface PageHeights {
        suspend fun heightPoints(pageIndex: Int): Double?

        companion object {
            // With no heights available, every index gets zero offset and top parts.
            val NONE: PageHeights = object : PageHeights {
                override suspend fun heightPoints(pageIndex: Int): Double? = null
            }
        }
    }

    /** Sort index from a position's `rects`, using the topmost rect or else their bounding box. */
    fun forRects(
        pageIndex: Int,
        rects: List<DoubleArray>,
        pageHeight: Double?,
        offset: Int = 0,
    ): String {
        // The bounding box is reached only when topMostRect found no four-number rect. It filters
        // the same way, so in practice it also yields null.
        val topmost = topMostRect(rects) ?: boundingRect(rects)
        return format(pageIndex, topmost, pageHeight, offset)
    }

    fun forPaths(
        pageIndex: Int,
        paths: List<DoubleArray>,
        pageHeight: Double?,
        offset: Int = 0,
    ): String = format(
        pageIndex,
        pathsBoundingRect(paths),
        pageHeight,
        offset,
    )

    /**
     * Compute a sort index from a Zotero-style position JSON string.
     * Returns null when the JSON can't be parsed or has neither rects nor paths.
     */
    fun forPositionJson(
        position: String,
        pageHeight: Double?,
        offset: Int = 0,
    ): String? {
        val obj = runCatching { JSONObject(position) }.getOrNull() ?: return null
        val pageIndex = obj.optInt("pageIndex", 0)
        val rects = numberPairs(obj.optJSONArray("rects"))
        if (rects.isNotEmpty()) {
            return forRects(pageIndex, rects, pageHeight, offset)
        }
        val paths = numberPairs(obj.optJSONArray("paths"))
        if (paths.isNotEmpty()) {
            return forPaths(pageIndex, paths, pageHeight, offset)
        }
        return null
    }

    /**
     * Stamp `annotationSortIndex` onto an annotation create-item body in place,
     * using its `annotationPosition`. No-op (returns the body unchanged) when
     * there is no position or it yields no index.
     */
    suspend fun stamp(body: JSONObject, heights: PageHeights): JSONObject {
        val position = body.optString("annotationPosition").takeIf { it.isNotEmpty() }
            ?: return body
        // The position is parsed twice. This first parse only picks the page so its height can be
        // fetched, and a bad position falls back to page 0.
        val pageIndex = runCatching { JSONObject(position).optInt("pageIndex", 0) }.getOrDefault(0)
        val height = heights.heightPoints(pageIndex)
        // The offset is always 0 here, so stamped indexes carry 000000 in the middle part.
        val sortIndex = forPositionJson(position, pageHeight = height) ?: return body
        body.put(FIELD, sortIndex)
        return body
    }

    /** True when [sortIndex] is missing or blank. */
    fun needsRepair(sortIndex: String?): Boolean = sortIndex.isNullOrBlank()

    private fun format(
        pageIndex: Int,
        rect: DoubleArray?,
        pageHeight: Double?,
        offset: Int,
    ): String {
        // A rect without a page height can't be turned into a top-down distance. The caller's
        // offset is dropped as well, so every such index is pageIndex|000000|00000.
        if (rect == null || pageHeight == null || pageHeight <= 0.0) {
            return join(pageIndex, 0, 0)
        }
        // Rect layout is [left, bottom, right, top] with a bottom-left origin, so the distance
        // from the page top is height minus rect[3]. For example, height 792 and top 700.4 give
        // floor(91.6) = 91. A top above the page is clamped to 0.
        val topY = floor((pageHeight - rect[3]).coerceAtLeast(0.0)).toInt()
        return join(pageIndex, offset, topY)
    }

    private fun join(pageIndex: Int, offset: Int, topY: Int): String =
        pad(pageIndex, 5) + "|" + pad(offset, 6) + "|" + pad(topY, 5)

    /**
     * Too-long values are cut to their first digits, not their last ones. For example,
     * pad(1234567, 6) gives "123456". A negative number keeps its '-' sign inside the padding.
     */
    private fun pad(value: Int, length: Int): String =
        value.toString().take(length).padStart(length, '0')

    /**
     * The largest rect[3] is the topmost under a bottom-up Y axis. Arrays shorter than four
     * numbers are skipped, and with none left this returns null.
     */
    private fun topMostRect(rects: List<DoubleArray>): DoubleArray? =
        rects.filter { it.size >= 4 }.sortedByDescending { it[3] }.firstOrNull()

    private fun boundingRect(rects: List<DoubleArray>): DoubleArray? {
        val valid = rects.filter { it.size >= 4 }
        if (valid.isEmpty()) {
            return null
        }
        return doubleArrayOf(
            valid.minOf { it[0] },
            valid.minOf { it[1] },
            valid.maxOf { it[2] },
            valid.maxOf { it[3] },
        )
    }

    private fun pathsBoundingRect(paths: List<DoubleArray>): DoubleArray? {
        val valid = paths.filter { it.size >= 2 }
        if (valid.isEmpty()) {
            return null
        }
        // Seeding from the first point rather than from infinities keeps the box finite whenever
        // at least one point exists.
        var left = valid[0][0]
        var bottom = valid[0][1]
        var right = valid[0][0]
        var top = valid[0][1]
        for (path in valid) {
            var i = 0
            // Each path is a flat x,y sequence. If the length is odd, the trailing coordinate has
            // no partner and is ignored.
            while (i < path.size - 1) {
                val x = path[i]
                val y = path[i + 1]
                if (x < left) left = x
                if (y < bottom) bottom = y
                if (x > right) right = x
                if (y > top) top = y
                i += 2
            }
        }
        return doubleArrayOf(left, bottom, right, top)
    }

    private fun numberPairs(array: JSONArray?): List<DoubleArray> {
        if (array == null) {
            return emptyList()
        }
        val out = ArrayList<DoubleArray>(array.length())
        for (i in 0 until array.length()) {
            val inner = array.optJSONArray(i) ?: continue
            // Non-numeric entries become 0.0 instead of failing the whole position. Non-array
            // entries are skipped.
            out.add(DoubleArray(inner.length()) { inner.optDouble(it, 0.0) })
        }
        return out
    }

    const val FIELD: String = "annotationSortIndex"
}
