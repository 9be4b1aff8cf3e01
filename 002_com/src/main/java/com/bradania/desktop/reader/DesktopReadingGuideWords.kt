/*
 * Supplies the shared reading-guide wording on desktop by looking each item up in the Strings
 * table, building field and section labels from a fixed key prefix plus the item's own key.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingHabitDesktop
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.export.SectionExtractor
import com.bradania.zotero.reading.guide.ReadingGuideWords
import com.bradania.zotero.reading.habit.ReadingHabitWords

/**
 * Desktop [ReadingGuideWords], backed by the desktop [Strings] table.
 */
object DesktopReadingGuideWords : ReadingGuideWords {

    override fun text(key: String, vararg args: Any): String = Strings.get(key, *args)

    override fun fieldName(field: PaperCardField): String = Strings.get("ai.cards.field.${field.key}")

    override fun sectionName(canon: SectionExtractor.Canon): String =
        Strings.get("export.sections.column.${canon.key}")

    override fun close(): String = Strings.get("common.close")

    /**
     * Habit wording is delegated to ReadingHabitDesktop instead of being looked up here.
     */
    override fun habitWords(): ReadingHabitWords = ReadingHabitDesktop.words()
}
