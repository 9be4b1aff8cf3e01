package com.bradania.zotero.ink

import androidx.compose.ui.geometry.Offset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decodes the `reading` array into buckets keyed by bucket value.
 */
fun parseReadingBuckets(doc: ByteArray): Map<Long, ReadingBucket> {
    val root = JSONObject(String(doc))
    val arr = root.optJSONArray("reading") ?: return emptyMap()
    val out = LinkedHashMap<Long, ReadingBucket>()
    for (b in arr.objects()) {
        val bucket = b.getLong("bucket")
        // A bucket without `strokes` is skipped entirely rather than stored empty, unlike a pdf
        // page.
        val planes = b.optJSONArray("strokes") ?: continue
        // A repeated bucket value keeps the later entry.
        out[bucket] =
            ReadingBucket(
                bucket = bucket,
                anchorSpaceId = b.optString("space").takeIf { it.isNotEmpty() },
                anchorWidth = if (b.has("anchorWidth")) b.optDouble("anchorWidth") else null,
                strokes = planes.objects().map { it.toStroke() },
            )
    }
    return out
}

/**
 * Every element must be an object; any other element throws and aborts the whole parse.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun inkPointsJson(points: List<InkPoint>): JSONArray =
    JSONArray(points.map { point ->
        JSONObject()
            .put("x", point.x)
            .put("y", point.y)
            .put("t", point.t)
            .put("p", point.pressure)
    })

fun JSONObject.toStroke(): StoredStroke {
    val pts = getJSONArray("points").objects()
    // Points, times and pressures come from the same list, so all three always have equal length;
    // a missing time reads 0 and a missing pressure reads 0.5.
    return StoredStroke(
        id = getString("id"),
        color = parseWireColor(optString("color", "#000000ff")),
        widthPx = optDouble("width", 2.0).toFloat(),
        points = pts.map { Offset(it.getDouble("x").toFloat(), it.getDouble("y").toFloat()) },
        times = pts.map { it.optDouble("t", 0.0).toFloat() },
        pressures = pts.map { it.optDouble("p", 0.5).toFloat() },
    )
}

/** ARGB int → `#RRGGBBAA`. */
fun wireColor(argb: Int): String =
    "#%02x%02x%02x%02x".format((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF, (argb shr 24) and 0xFF)

/** Parses `#RRGGBBAA` into an ARGB int; falls back to opaque black. */
fun parseWireColor(hex: String): Int {
    val h = hex.removePrefix("#")
    // Anything other than exactly eight hex digits, such as "#RRGGBB", falls back to opaque black
    // instead of being read with an implied alpha.
    if (h.length != 8) return 0xFF000000.toInt()
    val v = h.toLongOrNull(16) ?: return 0xFF000000.toInt()
    // Wire order is RRGGBBAA, so red sits in the top byte and alpha in the bottom; they are moved
    // to ARGB below. "#ff000080" gives 0x80FF0000, half-transparent red.
    val r = ((v shr 24) and 0xFF).toInt()
    val g = ((v shr 16) and 0xFF).toInt()
    val b = ((v shr 8) and 0xFF).toInt()
    val a = (v and 0xFF).toInt()
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}

/**
 * Parse the `pdf` surface from the sidecar doc. `pageCount` is the number of entries in the
 * `pdf` array; a page without `strokes` maps to an empty list. Absent → empty surface, pageCount 0.
 */
fun parsePdfSurface(doc: ByteArray): PdfSurface {
    val pdf = JSONObject(String(doc)).optJSONArray("pdf") ?: return PdfSurface(0, emptyMap())
    val out = LinkedHashMap<Int, List<StoredStroke>>()
    for (p in pdf.objects()) {
        val pageIndex = p.getInt("pageIndex")
        val planes = p.optJSONArray("strokes")
        val strokes = planes?.objects()?.map { it.toStroke() } ?: emptyList()
        out[pageIndex] = strokes
    }
    // The page count is the array length, not the map size, so entries that repeat a pageIndex
    // still count even though the later entry replaces the earlier one in the map.
    return PdfSurface(pdf.length(), out)
}

/** Convenience: just the per-page stroke map of the `pdf` surface. */
fun parsePageStrokes(doc: ByteArray): Map<Int, List<StoredStroke>> = parsePdfSurface(doc).pages

/** Parse the note-editor surface: note key → strokes. The wire is `notes[]` of
 *  `{ "note": <note key>, "strokes": [...] }`. Entries with an empty key or without `strokes` are
 *  skipped. Per-stroke decode is best-effort (`runCatching`) so a malformed stroke doesn't drop the
 *  whole note; for a repeated key the later entry wins. Absent → empty map. */
fun parseNoteStrokes(doc: ByteArray): Map<String, List<StoredStroke>> {
    val notes = JSONObject(String(doc)).optJSONArray("notes") ?: return emptyMap()
    val out = LinkedHashMap<String, List<StoredStroke>>()
    for (n in notes.objects()) {
        val key = n.optString("note")
        if (key.isEmpty()) continue
        val planes = n.optJSONArray("strokes") ?: continue
        // Strokes that fail to decode are dropped one by one, so the note keeps its remaining
        // strokes; an empty list is still stored for the key.
        out[key] = planes.objects().mapNotNull { runCatching { it.toStroke() }.getOrNull() }
    }
    return out
}
