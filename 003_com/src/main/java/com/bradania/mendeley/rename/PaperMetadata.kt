/*
 * Holds resolved bibliographic fields, each null or empty by default.
 */
package com.bradania.mendeley.rename

/**
 * Normalized bibliographic metadata. Every field optional.
 */
data class PaperMetadata(
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val title: String? = null,
    val journal: String? = null,
    val doi: String? = null,
) {
    /**
     * True only when no field has data; an empty title string still counts as present.
     */
    val isEmpty: Boolean
        get() = authors.isEmpty() && year == null && title == null && journal == null && doi == null
}
