package com.bradania.zotero.reading.guide

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.export.SectionExtractor
import com.bradania.zotero.reading.habit.ReadingHabitWords

/**
 * Everything the guide needs from `Strings`.
 */
interface ReadingGuideWords {
    /**
     * Looks up a string by key, filling in [args] as format arguments.
     */
    fun text(key: String, vararg args: Any): String
    fun fieldName(field: PaperCardField): String
    fun sectionName(canon: SectionExtractor.Canon): String
    fun close(): String

    /** Display name of a paragraph role. */
    fun roleName(role: ReadingGuide.ParagraphRole): String = text("reader.guide.role.${role.wire}")

    /** Words for the reading habit; none by default. */
    fun habitWords(): ReadingHabitWords? = null

    /** Sessions with a lesson card use the `.lesson` variant of [key]. */
    fun cardKey(key: String, session: ReadingGuideSession): String =
        if (session.lessonCard != null) "$key.lesson" else key
}
