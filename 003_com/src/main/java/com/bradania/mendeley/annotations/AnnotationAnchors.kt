/*
 * Converts wire JSON arrays into lists: each quad object becomes an AnnotationPosition, and string
 * arrays become string lists, with a null array giving an empty list.
 */
package com.bradania.mendeley.annotations

import org.json.JSONArray

internal fun parsePositions(array: JSONArray?): List<AnnotationPosition> {
    if (array == null) return emptyList()
    return (0 until array.length()).map { i ->
        val quad = array.getJSONObject(i)
        val tl = quad.getJSONObject("top_left")
        val br = quad.getJSONObject("bottom_right")
        // Each quad needs top_left, bottom_right and page; a missing key throws JSONException and
        // aborts the whole list.
        AnnotationPosition(tl.getDouble("x"), tl.getDouble("y"), br.getDouble("x"), br.getDouble("y"), quad.getInt("page"))
    }
}

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }
