/*
 * Turns ink document bytes into drawing data. The "pdf" array becomes strokes keyed by page index,
 * and the "reading" array becomes ReadingBucket values keyed by bucket; both use the shared
 * toStroke reader. Colors move between Compose ARGB ints and the "#rrggbbaa" wire form, so
 * 0xFF112233 goes out as "#112233ff". Malformed JSON or a missing required key throws
 * JSONException.
 */
@file:JvmName("InkSidecarStoreKt")

package com.bradania.mendeley.ink

import androidx.compose.ui.geometry.Offset
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

fun parseReadingBuckets(doc: ByteArray): Map<Long, ReadingBucket> {
    val root = JSONObject(String(doc, Charsets.UTF_8))
    // With no "reading" array the result is an empty map. An entry without a "strokes" array is
    // skipped, and a repeated bucket number replaces the earlier entry.
    val arr = root.optJSONArray("reading") ?: return emptyMap()
    val out = mutableMapOf<Long, ReadingBucket>()
    for (i in objects(arr)) {
        val bucket = i.getLong("bucket")
        val strokesArray = i.optJSONArray("strokes") ?: continue
        val strokes = objects(strokesArray).map { s -> s.toStroke() }
        // An empty or missing "space" becomes null. anchorWidth is null only when its key is
        // absent.
        out[bucket] = ReadingBucket(
            bucket = bucket,
            space = i.optString("space").ifEmpty { null },
            anchorWidth = if (i.has("anchorWidth")) i.optDouble("anchorWidth") else null,
            strokes = strokes,
        )
    }
    return out
}

/** Compose ARGB integer -> the `#rrggbbaa` wire form. */
fun wireColor(argb: Int): String =
    "#%02x%02x%02x%02x".format(argb shr 16 and 0xFF, argb shr 8 and 0xFF, argb and 0xFF, argb shr 24 and 0xFF)

/** `#rrggbbaa` -> the Compose ARGB integer (malformed -> opaque black). */
fun parseWireColor(hex: String): Int {
    val body = hex.removePrefix("#")
    if (body.length != 8) return 0xFF000000.toInt()
    // A body that is not hex falls back to opaque black. Otherwise "#11223344" gives r 0x11, g
    // 0x22, b 0x33 and a 0x44, and returns 0x44112233.
    val rgba = body.toLongOrNull(16) ?: return 0xFF000000.toInt()
    val r = (rgba shr 24 and 0xFF).toInt()
    val g = (rgba shr 16 and 0xFF).toInt()
    val b = (rgba shr 8 and 0xFF).toInt()
    val a = (rgba and 0xFF).toInt()
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}

/** Parses the document's `pdf[].strokes[]` into per-page ink. */
fun parsePageStrokes(doc: ByteArray): Map<Int, List<StoredStroke>> = parsePdfSurface(doc).pages

fun parsePdfSurface(doc: ByteArray): PdfSurface {
    val root = JSONObject(String(doc, Charsets.UTF_8))
    val pdf = root.optJSONArray("pdf") ?: return PdfSurface(0, emptyMap())
    val out = mutableMapOf<Int, List<StoredStroke>>()
    for (page in objects(pdf)) {
        val index = page.getInt("pageIndex")
        val strokesArray = page.optJSONArray("strokes")
        val strokes = strokesArray?.let { arr -> objects(arr).map { it.toStroke() } }.orEmpty()
        out[index] = strokes
    }
    // The count is the raw array length, so it exceeds the map size when two entries share a
    // pageIndex; the later entry wins.
    return PdfSurface(pdf.length(), out)
}

private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

/**
 * A missing "id" or "points" throws. Color defaults to opaque black, width to 2, time to 0 and
 * pressure to 0.5. The lists of points, times and pressures stay index-aligned.
 */
private fun JSONObject.toStroke(): StoredStroke {
    val pointsArray = getJSONArray("points")
    val items = objects(pointsArray)
    return StoredStroke(
        id = getString("id"),
        colorArgb = parseWireColor(optString("color", "#000000ff")),
        width = optDouble("width", 2.0).toFloat(),
        points = items.map { p -> Offset(p.getDouble("x").toFloat(), p.getDouble("y").toFloat()) },
        times = items.map { p -> p.optDouble("t", 0.0).toFloat() },
        pressures = items.map { p -> p.optDouble("p", 0.5).toFloat() },
    )
}
