package com.bradania.mendeley.annotations

import android.graphics.RectF
import org.json.JSONObject

/**
 * Reads the visible (live) rows from an annotation sidecar doc into [StoredHighlight]s for the
 * reading surface.
 */

/** The ARGB color used when a row carries no `color` object. */
private const val FALLBACK_COLOR: Int = 0xFFFFE600.toInt()

/**
 * Parse a pdf_annotations sidecar [doc] into one [StoredHighlight] per (visible row × page in its
 * positions). Visibility = [isLiveAnnotation]; only highlight, underline and sticky_note rows are
 * read, and a row without a `positions` array is skipped.
 *
 * A row whose color is missing falls back to the yellow default. Rows are returned in the doc's
 * array order; pages within a row keep their first-seen order. Returns an empty list when the doc
 * has no `annotations` array.
 */
fun parseVisibleHighlights(doc: ByteArray): List<StoredHighlight> {
    // The whole doc is decoded as UTF-8 before parsing; malformed JSON throws rather than yielding
    // an empty list.
    val root = JSONObject(String(doc, Charsets.UTF_8))
    val annotations = root.optJSONArray("annotations") ?: return emptyList()
    val out = ArrayList<StoredHighlight>()
    for (i in 0 until annotations.length()) {
        // getJSONObject throws on a non-object entry, so one bad row aborts the whole parse.
        val row = annotations.getJSONObject(i)
        if (!isLiveAnnotation(row)) continue
        val kind = row.optString("kind")
        // Only highlight, underline and sticky_note rows are shown; other kinds are skipped.
        if (kind !in setOf("highlight", "underline", "sticky_note")) continue
        val positions = row.optJSONArray("positions") ?: continue
        // Group rects by 0-based page (from the 1-based `page`), keeping first-seen page order.
        val byPage = LinkedHashMap<Int, MutableList<RectF>>()
        for (j in 0 until positions.length()) {
            val p = positions.getJSONObject(j)
            val tl = p.getJSONObject("top_left")
            val br = p.getJSONObject("bottom_right")
            // Positions use 1-based pages; a page of 1 becomes page0 0, and a missing page throws.
            val page0 = p.getInt("page") - 1
            // A row spanning pages 3, 1, 3 yields two results, page 2 then page 0, each holding
            // all its rects.
            byPage.getOrPut(page0) { ArrayList() }.add(
                RectF(
                    tl.getDouble("x").toFloat(),
                    tl.getDouble("y").toFloat(),
                    br.getDouble("x").toFloat(),
                    br.getDouble("y").toFloat(),
                ),
            )
        }
        val id = row.optString("id")
        // Channels are not masked, so a value above 255 bleeds into the next channel; r=255,
        // g=230, b=0 gives 0xFFFFE600.
        val color = row.optJSONObject("color")?.let { c ->
            // Opaque ARGB built from the row's r/g/b channels.
            (0xFF shl 24) or (c.optInt("r") shl 16) or (c.optInt("g") shl 8) or c.optInt("b")
        } ?: FALLBACK_COLOR
        // Empty text and blank comments read as absent; a sticky_note never carries a comment.
        val text = row.optString("text").ifEmpty { null }
        val comment = if (kind == "sticky_note") null
                      else row.optString("comment").takeIf { it.isNotBlank() }
        // The conflict kind is only read for a row whose `pendingOp` is "conflict".
        val conflictKind = if (row.optString("pendingOp") == "conflict")
            row.optString("conflictKind").ifEmpty { null } else null
        // The row's Mendeley record key, if any.
        val mendeleyId = row.optString("mendeleyId").ifEmpty { null }
        // The anchored text span; a range is kept only when it is non-empty and starts at 0 or later.
        val anchor = row.optJSONObject("anchor")
        val anchorBlock = anchor?.optString("blockID")?.ifEmpty { null }
        val range = anchor?.optJSONObject("range")?.let { r ->
            val loc = r.optInt("location", -1)
            val len = r.optInt("length", 0)
            // location 4 and length 3 give the range 4 until 7, covering indices 4, 5 and 6.
            if (loc >= 0 && len > 0) loc until (loc + len) else null
        }
        // A row whose positions array is empty adds nothing to the result.
        byPage.forEach { (page0, rects) ->
            out += StoredHighlight(
                id = id,
                kind = kind,
                color = color,
                text = text,
                conflictKind = conflictKind,
                page0 = page0,
                rects = rects,
                createdAt = row.optString("createdAt").ifEmpty { null },
                anchorBlock = anchorBlock,
                anchorRange = range,
                mendeleyId = mendeleyId,
                comment = comment,
            )
        }
    }
    return out
}
