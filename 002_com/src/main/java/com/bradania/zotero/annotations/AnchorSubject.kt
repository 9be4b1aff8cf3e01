/*
 * Holds one anchor subject decoded from JSON. parseAll reads a UTF-8 JSON array and builds one
 * subject per element, in array order, with its positions, optional structural anchor, text and
 * glyphs.
 */
package com.bradania.zotero.annotations

import org.json.JSONArray
import kotlin.text.Charsets
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.StructuralAnchor

data class AnchorSubject(
    val id: String,
    val kind: String,
    val positions: List<AnnotationPosition>,
    val anchor: StructuralAnchor?,
    val text: String? = null,
    val glyphs: AnchorGlyphs? = null,
) {
    companion object {
        /** Parses a JSON array of anchor subjects. */
        fun parseAll(bytes: ByteArray): List<AnchorSubject> {
            val arr = JSONArray(String(bytes, Charsets.UTF_8))
            // Indices run in order, so the result keeps the array's length and order. A non-object
            // element makes getJSONObject throw.
            return (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                // A missing localId throws, while a missing kind does not. Text that is JSON null
                // or empty becomes null.
                AnchorSubject(
                    id = s.getString("localId"),
                    kind = s.optString("kind"),
                    positions = parsePositions(s.optJSONArray("positions")),
                    anchor =
                        s.optJSONObject("anchor")?.let { StructuralAnchor.fromWireJson(it) },
                    text = if (s.isNull("text")) null else s.optString("text").takeIf { it.isNotEmpty() },
                    glyphs = AnchorGlyphs.fromJson(s.optJSONObject("glyphs")),
                )
            }
        }
    }
}
