package com.bradania.mendeley.core

import org.json.JSONArray

/** One page-furniture region of a capture: [kind] is its category,
 *  [subtype] an optional refinement, and [start]/[end] the half-open
 *  glyph range it covers. */
data class CoreArtifact(
    val kind: Kind,
    val subtype: String?,
    val start: Int,
    val end: Int,
) {
    /**
     * Half-open: start is covered, end is not, so an empty range contains no glyph.
     */
    fun contains(glyph: Int): Boolean = glyph in start until end

    enum class Kind(val wire: String) {
        PAGINATION("pagination"),
        WATERMARK("watermark"),
        LAYOUT("layout"),
        PAGE("page"),
        BACKGROUND("background"),
        OTHER("other");

        companion object {
            /** Unknown wire names fall back to [OTHER]. */
            fun of(wire: String): Kind = entries.firstOrNull { it.wire == wire } ?: OTHER
        }
    }

    companion object {
        fun decodeAll(bytes: ByteArray): List<CoreArtifact> {
            // Malformed JSON or a non-object element throws rather than being skipped.
            val array = JSONArray(String(bytes, Charsets.UTF_8))
            return (0 until array.length()).map { index ->
                val object_ = array.getJSONObject(index)
                CoreArtifact(
                    kind = Kind.of(object_.getString("kind")),
                    subtype = object_.optStringOrNull("subtype"),
                    start = object_.getInt("start"),
                    end = object_.getInt("end"),
                )
            }
        }
    }
}
