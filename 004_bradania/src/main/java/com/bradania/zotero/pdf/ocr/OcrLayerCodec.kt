/*
 * Converts an OcrTextLayer to and from org.json objects. encodeEnvelope wraps the output of encode
 * with schema and recognizer version 1, the caller's content SHA-1 and a save time. decodeEnvelope
 * checks the hash and both versions before it calls decode. Encoding rounds coordinates, edges and
 * confidence to two decimals, so a decoded layer carries the rounded values.
 */
package com.bradania.zotero.pdf.ocr

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * Versioned JSON envelope for saved layers. A content hash or version
 * mismatch is a miss.
 */
object OcrLayerCodec {
    /**
     * savedAt is written but decodeEnvelope never reads it.
     */
    fun encodeEnvelope(layer: OcrTextLayer, contentSha1: String, savedAt: Long): String =
        JSONObject()
            .put("schemaVersion", 1)
            .put("recognizerVersion", 1)
            .put("contentSha1", contentSha1)
            .put("savedAt", savedAt)
            .put("layer", encode(layer))
            .toString()

    /**
     * Returns null on a hash or version mismatch. Malformed JSON or a missing layer object throws
     * a JSONException from org.json instead.
     */
    fun decodeEnvelope(json: String, contentSha1: String): OcrTextLayer? {
        val root = JSONObject(json)
        // The hash is checked first, so an envelope saved for other content is a miss whatever its
        // versions are.
        if (root.optString("contentSha1") != contentSha1) return null
        // A missing version reads as -1, which never equals 1, so an unversioned envelope is a
        // miss.
        if (root.optInt("schemaVersion", -1) != 1) return null
        if (root.optInt("recognizerVersion", -1) != 1) return null
        return decode(root.getJSONObject("layer"))
    }

    /**
     * Pages are written in list order. A confidence of 0.874f is widened to Double and rounded, so
     * it is stored as 0.87.
     */
    fun encode(layer: OcrTextLayer): JSONObject = JSONObject()
        .put("pageCount", layer.pageCount)
        .put(
            "pages",
            JSONArray().also { pages ->
                layer.pages.forEach { page ->
                    pages.put(
                        JSONObject().put("pageIndex", page.pageIndex).put(
                            "lines",
                            JSONArray().also { lines ->
                                page.lines.forEach { line ->
                                    lines.put(
                                        JSONObject()
                                            .put("text", line.text)
                                            .put("minX", line.minX.round2())
                                            .put("minY", line.minY.round2())
                                            .put("maxX", line.maxX.round2())
                                            .put("maxY", line.maxY.round2())
                                            .put("vertical", line.vertical)
                                            .put(
                                                "charEdges",
                                                JSONArray().also { edges ->
                                                    line.charEdges.forEach { edges.put(it.round2()) }
                                                },
                                            )
                                            .put(
                                                "confidence",
                                                line.confidence.toDouble().round2(),
                                            ),
                                    )
                                }
                            },
                        ),
                    )
                }
            },
        )
        .put("languages", JSONArray(layer.languages))

    /**
     * Missing pages, lines or charEdges arrays become empty lists. pageCount, pageIndex, text and
     * the four bounds are required, and each throws if absent.
     */
    fun decode(obj: JSONObject): OcrTextLayer {
        val pagesJson = obj.optJSONArray("pages") ?: JSONArray()
        // The lambda's pageIndex is only the array position. Pages are sorted by their stored
        // pageIndex, so array order does not matter.
        val pages = (0 until pagesJson.length()).map { pageIndex ->
            val pageJson = pagesJson.getJSONObject(pageIndex)
            val linesJson = pageJson.optJSONArray("lines") ?: JSONArray()
            OcrPage(
                pageIndex = pageJson.getInt("pageIndex"),
                lines = (0 until linesJson.length()).map { lineIndex ->
                    val lineJson = linesJson.getJSONObject(lineIndex)
                    val edges = lineJson.optJSONArray("charEdges") ?: JSONArray()
                    // An absent vertical reads as false, and an absent confidence reads as 0.0
                    // before it is narrowed back to Float.
                    OcrLine(
                        text = lineJson.getString("text"),
                        minX = lineJson.getDouble("minX"),
                        minY = lineJson.getDouble("minY"),
                        maxX = lineJson.getDouble("maxX"),
                        maxY = lineJson.getDouble("maxY"),
                        vertical = lineJson.optBoolean("vertical", false),
                        charEdges = (0 until edges.length()).map { edges.getDouble(it) },
                        confidence = lineJson.optDouble("confidence", 0.0).toFloat(),
                    )
                },
            )
        }.sortedBy { it.pageIndex }
        // languages is optional and becomes an empty list when absent.
        val languages = obj.optJSONArray("languages")?.let { array ->
            (0 until array.length()).map { array.getString(it) }
        } ?: emptyList()
        // pageCount is taken as stored and is not derived from the number of pages.
        return OcrTextLayer(
            pageCount = obj.getInt("pageCount"),
            pages = pages,
            languages = languages,
        )
    }

    /**
     * Round to two decimals. Non-finite values become 0, since `JSONObject`
     * rejects them.
     */
    private fun Double.round2(): Double = if (isFinite()) (this * 100).roundToLong() / 100.0 else 0.0
}
