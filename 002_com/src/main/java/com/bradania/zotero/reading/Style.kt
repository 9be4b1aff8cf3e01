package com.bradania.zotero.reading

/**
 * One typographic style with its usage counts (lines, characters, pages), its assigned role and,
 * for headings, its level.
 */
data class Style(
    val key: StyleKey,
    val lines: Int,
    val characters: Int,
    val pages: Int,
    val role: StyleRole,
    val headingLevel: Int? = null,
)
