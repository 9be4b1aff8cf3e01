/*
 * Identifies a paper across editions. [of] and fromJson check every part against a file-name-safe
 * pattern before building one.
 */
package com.bradania.family

import org.json.JSONObject

/**
 * A paper as the family knows it: the edition whose library holds it, the library within that
 * edition and the paper's id there. Each part is also a file-name part in the family folder.
 */
data class PaperRef(val edition: String, val library: String, val id: String) {

    internal fun toJson(): JSONObject =
        JSONObject().put("edition", edition).put("library", library).put("id", id)

    companion object {
        // Each part is one to 128 characters from letters, digits, dot, underscore, colon and
        // hyphen; spaces and slashes fail.
        private val PART = Regex("[A-Za-z0-9._:-]{1,128}")

        // A leading dot is refused, so ".", ".." and ".lib" are all invalid.
        private fun valid(part: String) = part.matches(PART) && !part.startsWith(".")

        /** The reference, or null when a part is empty or could not name a file. */
        fun of(edition: String, library: String, id: String): PaperRef? =
            if (valid(edition) && valid(library) && valid(id)) PaperRef(edition, library, id) else null

        // A null object gives null. A missing field reads as empty text, which fails the pattern
        // and also gives null.
        internal fun fromJson(o: JSONObject?): PaperRef? =
            o?.let { of(it.optString("edition"), it.optString("library"), it.optString("id")) }
    }
}
