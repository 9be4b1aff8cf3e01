package com.bradania.mendeley.annotations

import org.json.JSONArray
import org.json.JSONObject

/**
 * An annotation as parsed from wire JSON: its id, kind, stored positions, optional structural
 * anchor and optional text snippet.
 */
data class AnchorSubject(
    val id: String,
    val kind: String,
    val positions: List<AnnotationPosition>,
    val anchor: StructuralAnchor?,
    /** Text snippet of the annotation; null when absent or empty. */
    val text: String? = null,
) {
    companion object {
        /** A JSON array of subject rows → subjects. Tolerant of missing optional fields. */
        fun parseAll(bytes: ByteArray): List<AnchorSubject> {
            // Bytes are decoded as UTF-8; a body that is not a JSON array throws rather than
            // yielding an empty list.
            val arr = JSONArray(String(bytes, Charsets.UTF_8))
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                AnchorSubject(
                    id = o.getString("localId"),
                    kind = o.optString("kind"),
                    positions = parsePositions(o.optJSONArray("positions")),
                    anchor = o.optJSONObject("anchor")?.let { StructuralAnchor.fromWireJson(it) },
                    text = if (o.isNull("text")) null else o.optString("text").ifEmpty { null },
                )
            }
        }
    }
}
