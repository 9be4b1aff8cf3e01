package com.bradania.zotero.annotations

import android.graphics.RectF
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Every live row of a visible kind in the sidecar [doc], as one [StoredHighlight] per page its
 * positions touch. Empty strings read as null; a row without a colour gets
 * [AnnotationKind.DEFAULT_ARGB].
 */
fun parseVisibleHighlights(doc: ByteArray): List<StoredHighlight> {
    val root = JSONObject(String(doc, Charsets.UTF_8))
    val annotations = root.optJSONArray("annotations") ?: return emptyList()
    val out = mutableListOf<StoredHighlight>()
    for (i in 0 until annotations.length()) {
        val row = annotations.getJSONObject(i)
        if (!isLiveAnnotation(row)) continue
        val kind = row.optString("kind")
        if (kind !in AnnotationKind.VISIBLE) continue
        val positions = row.optJSONArray("positions") ?: continue
        // Stored page numbers are 1-based; rects are grouped by 0-based page index.
        val byPage = LinkedHashMap<Int, MutableList<RectF>>()
        for (j in 0 until positions.length()) {
            val position = positions.getJSONObject(j)
            val tl = position.getJSONObject("top_left")
            val br = position.getJSONObject("bottom_right")
            // Page 1 becomes index 0; a stored page of 0 would yield index -1.
            val pageIndex = position.getInt("page") - 1
            // One row with positions on several pages yields one result per page, sharing id,
            // colour and text.
            byPage.getOrPut(pageIndex) { mutableListOf() }.add(
                RectF(
                    tl.getDouble("x").toFloat(),
                    tl.getDouble("y").toFloat(),
                    br.getDouble("x").toFloat(),
                    br.getDouble("y").toFloat(),
                ),
            )
        }
        val id = row.optString("id")
        val color = row.optJSONObject("color")?.let {
            // Each channel is assumed to be 0..255; a larger value would spill into the
            // neighbouring channel. Example: r=255, g=212, b=0 gives 0xFFFFD400.
            0xFF000000.toInt() or (it.optInt("r") shl 16) or (it.optInt("g") shl 8) or it.optInt("b")
        } ?: AnnotationKind.DEFAULT_ARGB
        val text = row.optString("text").ifEmpty { null }
        val comment = row.optString("comment").ifEmpty { null }
        // Checking has and isNull keeps absent or null values null rather than letting optDouble
        // return NaN.
        val fontSize = if (row.has("fontSize") && !row.isNull("fontSize")) row.optDouble("fontSize") else null
        val rotation = if (row.has("rotation") && !row.isNull("rotation")) row.optDouble("rotation") else null
        // A conflict kind is only read while the row's pending operation is "conflict"; otherwise
        // it is dropped.
        val conflictKind = if (row.optString("pendingOp") == "conflict") {
            row.optString("conflictKind").ifEmpty { null }
        } else {
            null
        }
        val createdAt = row.optString("createdAt").ifEmpty { null }
        val anchor = row.optJSONObject("anchor")
        val anchorBlockId = anchor?.optString("blockID")?.ifEmpty { null }
        val anchorRange = anchor?.optJSONObject("range")?.let {
            val location = it.optInt("location")
            // Example: location 4, length 3 gives the range 4..6; a missing length gives an empty
            // range.
            location until location + it.optInt("length")
        }
        val address = AnchorGlyphs.fromJson(anchor?.optJSONObject("glyphs"))
        // isNull is checked first because optString would turn a JSON null into the text "null".
        val authorName = if (row.isNull("authorDisplayName")) null else row.optString("authorDisplayName").ifEmpty { null }
        val authorProfileId = if (row.isNull("authorProfileId")) null else row.optString("authorProfileId").ifEmpty { null }
        val lastModified = if (row.isNull("lastModified")) null else row.optString("lastModified").ifEmpty { null }
        val remoteKey = if (row.isNull("mendeleyId")) null else row.optString("mendeleyId").ifEmpty { null }
        // LinkedHashMap keeps pages in the order they first appear in the positions.
        byPage.forEach { (page, rects) ->
            out.add(
                StoredHighlight(
                    id, kind, color, text, conflictKind, page, rects,
                    createdAt, comment, fontSize, rotation, anchorBlockId, anchorRange, authorName,
                    authorProfileId, lastModified, remoteKey, address,
                ),
            )
        }
    }
    return out
}
