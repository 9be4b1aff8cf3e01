package com.bradania.zotero.reading.guide

/**
 * Paragraph roles for one rendered chapter, keyed by source block id.
 */
data class ReadingParagraphRoles(
    val roles: Map<String, ReadingGuide.ParagraphRole> = emptyMap(),
    val generation: Int = 0,
) {
    val isEmpty: Boolean get() = roles.isEmpty()

    /** Only paragraphs and headings carry a role. */
    fun role(type: String, sourceBlockId: String): ReadingGuide.ParagraphRole? {
        // Other block types never get a role, even when their id is in the map; an empty map
        // returns early without a lookup.
        if (roles.isEmpty() || (type != "paragraph" && type != "heading")) return null
        return roles[sourceBlockId]
    }

    companion object {
        /**
         * Shared empty instance at generation 0, for chapters with no roles.
         */
        val NONE = ReadingParagraphRoles()
    }
}
