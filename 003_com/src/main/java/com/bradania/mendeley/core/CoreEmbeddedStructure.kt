package com.bradania.mendeley.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Embedded PDF structure: the document's producer / creator / ``marked`` / ``outlines``
 * flags, its named destinations, and its link rectangles, each resolved to a
 * destination and to the anchor it points at. The JSON payload is decoded into these
 * immutable data classes once, in [decode].
 */
data class CoreEmbeddedStructure(
    val producer: String?,
    val creator: String?,
    val isMarked: Boolean,
    val hasOutlines: Boolean,
    val destinations: List<NamedDestination>,
    val links: List<Link>,
) {
    /**
     * A named destination, resolved to a page and coordinates, with the anchor it
     * points at when known.
     */
    data class NamedDestination(
        val name: String,
        val destination: Destination,
        val anchor: Anchor?,
    )

    /**
     * A link annotation rect resolved to its target. [left]/[bottom]/[width]/[height]
     * describe the rect; [destinationName] carries the link's destination name when
     * present.
     */
    data class Link(
        val page: Int,
        val left: Double,
        val bottom: Double,
        val width: Double,
        val height: Double,
        val isUri: Boolean,
        val destinationName: String?,
        val destination: Destination?,
        val anchor: Anchor?,
    ) {
        /**
         * Derived from the stored width, e.g. left 72.0 and width 100.0 give right 172.0.
         */
        val right: Double get() = left + width
        val top: Double get() = bottom + height
    }

    /**
     * A resolved destination: the target [page] plus the landing point ([top],
     * [left]) when the destination carries one.
     */
    data class Destination(
        val page: Int,
        val top: Double?,
        val left: Double?,
    )

    /**
     * What a link/name points at: the [kind] (e.g. "chapter" / "section" /
     * "subsection" / "subsubsection" / "cite"), the printed [number], and the
     * optional heading depth ([headingDepth]).
     */
    data class Anchor(
        val kind: String,
        val number: String,
        val headingDepth: Int?,
    ) {
        val isChapter: Boolean get() = kind == "chapter"
        /**
         * Only these three heading kinds count; "chapter" itself is excluded.
         */
        val isSectionOfAChapter: Boolean
            get() = kind == "section" || kind == "subsection" || kind == "subsubsection"
        val isCite: Boolean get() = kind == "cite"
    }

    companion object {
        /** Decodes the embedded-structure JSON payload. */
        fun decode(bytes: ByteArray): CoreEmbeddedStructure {
            // A null object gives a null destination; a present object must carry an integer page
            // or decoding throws.
            fun decodeDestination(o: JSONObject?): Destination? = o?.let {
                Destination(
                    page = it.getInt("page"),
                    top = it.optDoubleOrNull("top"),
                    left = it.optDoubleOrNull("left"),
                )
            }

            fun decodeAnchor(o: JSONObject?): Anchor? = o?.let {
                Anchor(
                    kind = it.getString("kind"),
                    number = it.getString("number"),
                    headingDepth = if (it.has("depth")) it.getInt("depth") else null,
                )
            }

            // Bytes are read as UTF-8 text; malformed JSON or a missing "destinations" or "links"
            // array throws a JSONException instead of yielding an empty structure.
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            val destinations = root.getJSONArray("destinations").objects().map {
                NamedDestination(
                    name = it.getString("name"),
                    destination = decodeDestination(it.getJSONObject("destination"))!!,
                    anchor = decodeAnchor(it.optJSONObject("anchor")),
                )
            }
            val links = root.getJSONArray("links").objects().map {
                // The rect is read as [left, bottom, width, height], not as two corners; a rect
                // with fewer than four entries throws.
                val rect = it.getJSONArray("rect")
                Link(
                    page = it.getInt("page"),
                    left = rect.getDouble(0),
                    bottom = rect.getDouble(1),
                    width = rect.getDouble(2),
                    height = rect.getDouble(3),
                    isUri = it.optBoolean("uri", false),
                    destinationName = it.optStringOrNull("name"),
                    destination = decodeDestination(it.optJSONObject("destination")),
                    anchor = decodeAnchor(it.optJSONObject("anchor")),
                )
            }
            // Absent flags default to false and absent producer or creator to null.
            return CoreEmbeddedStructure(
                producer = root.optStringOrNull("producer"),
                creator = root.optStringOrNull("creator"),
                isMarked = root.optBoolean("marked", false),
                hasOutlines = root.optBoolean("outlines", false),
                destinations = destinations,
                links = links,
            )
        }

        /** Every element of the array, read as a JSON object. */
        private fun JSONArray.objects(): List<JSONObject> =
            (0 until length()).map { getJSONObject(it) }

        /**
         * Unlike optDouble, this returns null for both a missing key and an explicit JSON null,
         * never NaN.
         */
        private fun JSONObject.optDoubleOrNull(key: String): Double? =
            if (has(key) && !isNull(key)) getDouble(key) else null
    }
}
