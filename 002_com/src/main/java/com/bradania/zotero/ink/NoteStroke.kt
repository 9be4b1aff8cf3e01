package com.bradania.zotero.ink

import org.json.JSONObject
import com.bradania.mendeley.ink.InkPoint

/**
 * A stroke in its wire shape: points with a time and a pressure on each, and
 * the color as a wire color string.
 */
data class NoteStroke(
    val id: String,
    val colorHex: String,
    val width: Double,
    val points: List<InkPoint>,
) {
    /**
     * The tool is always written as "pen", whatever the stored stroke was.
     */
    internal fun wire(): JSONObject = JSONObject()
        .put("id", id)
        .put("tool", "pen")
        .put("color", colorHex)
        .put("width", width)
        .put("points", inkPointsJson(points))

    companion object {
        /** [stored] as a wire stroke under [id]. Missing times default to 0,
         *  missing pressures to 0.5. */
        fun of(stored: StoredStroke, id: String = stored.id): NoteStroke = NoteStroke(
            id = id,
            colorHex = wireColor(stored.colorArgb),
            width = stored.width.toDouble(),
            points = stored.points.indices.map { index ->
                val point = stored.points[index]
                // Times and pressures are matched to points by index, so shorter lists fall back
                // per point rather than failing: with three points and one time, points two and
                // three get time 0.
                InkPoint(
                    x = point.x.toDouble(),
                    y = point.y.toDouble(),
                    t = stored.times.getOrElse(index) { 0f }.toDouble(),
                    pressure = stored.pressures.getOrElse(index) { 0.5f }.toDouble(),
                )
            },
        )
    }
}
