/*
 * Maps a template field name to a token through fromRawValue, then value pulls that field's text
 * from PaperMetadata, returning null when the field is missing so the caller can handle it.
 */
package com.bradania.mendeley.rename

/** The fields a template may draw from. */
enum class PaperFilenameToken(val rawValue: String) {
    AUTHOR("author"),
    AUTHORS("authors"),
    YEAR("year"),
    TITLE("title"),
    JOURNAL("journal"),
    DOI("doi");

    /** Null when the metadata does not carry the field. */
    fun value(metadata: PaperMetadata): String? = when (this) {
        AUTHOR -> metadata.authors.firstOrNull().nullIfBlank()
        // Authors left empty by nullIfBlank are skipped before counting, so ["A", "", "B", "C"]
        // counts three and gives "A et al.".
        AUTHORS -> metadata.authors.mapNotNull { it.nullIfBlank() }.takeIf { it.isNotEmpty() }?.let { names ->
            when (names.size) {
                1 -> names[0]
                2 -> "${names[0]} & ${names[1]}"
                else -> "${names[0]} et al."
            }
        }
        // A year of zero or below counts as missing.
        YEAR -> metadata.year?.takeIf { it > 0 }?.toString()
        TITLE -> metadata.title.nullIfBlank()
        JOURNAL -> metadata.journal.nullIfBlank()
        DOI -> metadata.doi.nullIfBlank()
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Year" gives null.
         */
        fun fromRawValue(name: String): PaperFilenameToken? =
            entries.firstOrNull { it.rawValue == name }
    }
}
