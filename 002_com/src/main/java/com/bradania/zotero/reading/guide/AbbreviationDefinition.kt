/*
 * Holds one abbreviation definition and where in the document it was found.
 */
package com.bradania.zotero.reading.guide

data class AbbreviationDefinition(
    val shortForm: String,
    val longForm: String,
    val phrase: String,
    val page: Int,
    val blockId: String?
)
