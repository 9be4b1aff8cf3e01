package com.bradania.zotero.zotero

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Earlier versions of a theme note, kept beside it: each save writes the text as
 * `<theme> <UTC time>.md` into the history folder and keeps only the newest [KEEP] versions.
 */
object ThemeHistory {
    /** How many versions of one theme are kept. */
    const val KEEP = 20

    /** The history folder, reduced to what saving needs. */
    interface Folder {
        fun list(): List<String>

        fun write(name: String, text: String)

        fun delete(name: String)
    }

    private val STAMP: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HHmmss").withZone(ZoneOffset.UTC)

    /** Saves [text] as a version of the theme [theme]; returns the version's name. */
    fun save(text: String, theme: String, folder: Folder, nowMillis: Long): String? {
        val name = "$theme ${STAMP.format(Instant.ofEpochMilli(nowMillis))}.md"
        folder.write(name, text)
        // The stamp sorts by time, so the oldest versions come first.
        val versions = folder.list().filter { it.startsWith("$theme ") && it.endsWith(".md") }.sorted()
        versions.dropLast(KEEP).forEach(folder::delete)
        return name
    }
}
