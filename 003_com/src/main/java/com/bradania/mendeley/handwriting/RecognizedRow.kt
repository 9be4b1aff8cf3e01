/*
 * Holds one recognized ink line and converts it to and from JSON. toJson writes bounds as a
 * four-number array in minX, minY, maxX, maxY order, and fromJson reads that same order back.
 */
package com.bradania.mendeley.handwriting

import org.json.JSONArray
import org.json.JSONObject

/**
 * One recognised line of ink: where it lies, which strokes it was read from, its best reading
 * and the recognizer's other readings.
 */
data class RecognizedRow(
    val bounds: InkBox,
    val strokeIds: List<String>,
    val text: String,
    val alternatives: List<String>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("bounds", JSONArray(listOf(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY)))
        .put("strokeIds", JSONArray(strokeIds))
        .put("text", text)
        .put("alternatives", JSONArray(alternatives))

    companion object {
        // bounds and text are required and throw JSONException when absent, while a missing
        // strokeIds or alternatives becomes an empty list.
        fun fromJson(json: JSONObject): RecognizedRow {
            // Bounds are read as doubles and narrowed to Float when the InkBox is built.
            val b = json.getJSONArray("bounds")
            return RecognizedRow(
                bounds = InkBox(b.getDouble(0).toFloat(), b.getDouble(1).toFloat(), b.getDouble(2).toFloat(), b.getDouble(3).toFloat()),
                strokeIds = strings(json.optJSONArray("strokeIds")),
                text = json.getString("text"),
                alternatives = strings(json.optJSONArray("alternatives")),
            )
        }

        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map(array::getString)
    }
}
