package com.bradania.desktop.reading

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.reading.ReadingUnplacedInk

/**
 * Localized labels for ink that has no place on the page.
 */
object DesktopUnplacedInkLabels : ReadingUnplacedInk.Labels {

    /**
     * The page number is handed to the string table already turned to text, so formatting is left
     * to the localized pattern.
     */
    override fun page(page: Int): String = Strings.get("reader.ink.unplaced.row.page", page.toString())

    override fun writtenOn(named: String): String = Strings.get("reader.ink.unplaced.row.words", named)

    /**
     * Read on each access, so a language change shows without rebuilding the object.
     */
    override val equation: String get() = Strings.get("reader.ink.unplaced.place.equation")
}
