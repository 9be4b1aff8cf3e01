package com.bradania.desktop.reading

import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.reading.ReadingUnplacedInk

/**
 * The unplaced-ink labels for the desktop reader, taken from the [Strings] catalog.
 */
object DesktopUnplacedInkLabels : ReadingUnplacedInk.Labels {
    override val equation: String get() = Strings.get("reader.ink.unplaced.place.equation")
    /**
     * The page number is passed as plain digits from toString, with no locale grouping, into the
     * catalog entry.
     */
    override fun page(page: Int): String = Strings.get("reader.ink.unplaced.row.page", page.toString())
    /**
     * The name is handed to the catalog unchanged.
     */
    override fun writtenOn(named: String): String =
        Strings.get("reader.ink.unplaced.row.words", named)
}
