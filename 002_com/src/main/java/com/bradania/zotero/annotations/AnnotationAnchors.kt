package com.bradania.zotero.annotations

import org.json.JSONArray
import com.bradania.mendeley.annotations.AnnotationPosition

/**
 * The marked range for an annotation within the block [blockId] of length [textLength].
 *
 * - **no anchor block**, or an anchor block that is **not known** here: use the geometry-derived
 *   [geometry] as-is.
 * - **anchor block is known but is a different block**: return null, so the annotation is confined
 *   to its anchor block.
 * - **anchor block is [blockId]**: use [anchorRange] clamped to the block, or [geometry] when there
 *   is no anchor range.
 *
 * [anchorRange] is the resolved within-anchor-block range, or null when none was resolved.
 * [knownBlock]/[geometry] are taken as callbacks so this stays a pure derivation.
 */
internal fun readingMarkupRange(
    blockId: String,
    textLength: Int,
    anchorBlockId: String?,
    anchorRange: IntRange?,
    knownBlock: (String) -> Boolean,
    geometry: () -> IntRange?,
): IntRange? {
    if (anchorBlockId == null || !knownBlock(anchorBlockId)) {
        return geometry()
    }
    if (anchorBlockId != blockId) {
        // Present but a different block — this block contributes no ink.
        return null
    }
    // Without an anchor-block range fall back to the geometry-derived range. Otherwise clamp both
    // ends to the block so the returned mark is always a valid, in-block range.
    val range = anchorRange ?: return geometry()
    // [range] is inclusive; end is exclusive, e.g. 3..7 in a 6-char block gives 3 until 6.
    val start = range.first.coerceAtLeast(0)
    val end = minOf(textLength, range.last + 1)
    // A range lying wholly outside the block, or an empty one, gives null instead of an inverted
    // range.
    return if (end > start) start until end else null
}

internal fun parsePositions(arr: JSONArray?): List<AnnotationPosition> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).map { i ->
        val p = arr.getJSONObject(i)
        // Every position needs both corners and a page; any missing key throws and fails the whole
        // list.
        val tl = p.getJSONObject("top_left")
        val br = p.getJSONObject("bottom_right")
        AnnotationPosition(tl.getDouble("x"), tl.getDouble("y"), br.getDouble("x"), br.getDouble("y"), p.getInt("page"))
    }
}

/**
 * Non-numeric entries read as 0, not skipped, so the list length always matches the array.
 */
internal fun JSONArray?.ints(): List<Int> =
    if (this == null) emptyList() else (0 until length()).map { optInt(it) }

/**
 * Keeps the array length; null entries come out as "null" strings per org.json optString.
 */
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }
