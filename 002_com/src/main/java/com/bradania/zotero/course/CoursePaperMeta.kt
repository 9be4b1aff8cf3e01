package com.bradania.zotero.course

import org.json.JSONObject

/**
 * Metadata for one paper entry of the course bundle: identity, field, ordering, citation fields,
 * license provenance, the reading boundary, the question set, and the attribution and
 * figure-credit text.
 */
data class CoursePaperMeta(
    val id: String,
    /** Wire value of the paper's field (see [CourseField]). */
    val field: String,
    val fieldOrder: Int,
    val title: String,
    val authors: List<String>,
    val venue: String,
    /** Publication year; null when the entry omits or nulls it. */
    val year: Int?,
    val doi: String,
    val license: String,
    val licenseURL: String,
    val licenseStatementURL: String,
    /** Total page count of the paper. */
    val pages: Int,
    /** Exclusive read boundary: pages < readUpToPage are read. Null when the key is absent, null or not positive → whole paper. */
    val readUpToPage: Int?,
    val questionSet: String,
    val attribution: String,
    val figureCreditsChecked: String,
) {
    /** Resolved field, or null when the wire value is not known to this build. */
    val courseField: CourseField?
        get() = CourseField.fromWire(this.field)

    companion object {
        /**
         * Parse one paper entry object. Optional keys may be absent; id, field and title must be
         * non-blank and fieldOrder must be present. Returns null on malformed JSON or a missing
         * required field.
         */
        fun parse(text: String): CoursePaperMeta? {
            // Malformed text makes the JSONObject constructor throw; runCatching turns that into a
            // null result instead of an exception.
            val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
            // optString yields "" for a missing key, so trimming and dropping empty values rejects
            // absent, blank or whitespace-only ids alike.
            val id = json.optString("id").trim().takeIf { it.isNotEmpty() } ?: return null
            val field = json.optString("field").trim().takeIf { it.isNotEmpty() } ?: return null
            val title = json.optString("title").trim().takeIf { it.isNotEmpty() } ?: return null
            // Only presence is checked, because optInt would silently return 0 for a missing key
            // and hide the gap.
            if (json.has("fieldOrder").not()) return null

            // Blank or non-string-convertible author entries are dropped, so the list may be
            // shorter than the JSON array; an absent array gives an empty list.
            val authors =
                json.optJSONArray("authors")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i -> arr.optString(i).trim().takeIf { it.isNotEmpty() } }
                } ?: emptyList()

            // Non-required keys fall back to optString's "" or optInt's 0 when absent, except
            // questionSet, which defaults to "standard".
            return CoursePaperMeta(
                id = id,
                field = field,
                fieldOrder = json.optInt("fieldOrder"),
                title = title,
                authors = authors,
                venue = json.optString("venue"),
                year = if (json.has("year").not() || json.isNull("year")) null else json.optInt("year"),
                doi = json.optString("doi"),
                license = json.optString("license"),
                licenseURL = json.optString("licenseURL"),
                licenseStatementURL = json.optString("licenseStatementURL"),
                pages = json.optInt("pages"),
                readUpToPage = if (json.has("readUpToPage").not() || json.isNull("readUpToPage")) null else json.optInt("readUpToPage").takeIf { it > 0 },
                questionSet = json.optString("questionSet", "standard"),
                attribution = json.optString("attribution"),
                figureCreditsChecked = json.optString("figureCreditsChecked"),
            )
        }
    }
}
