/*
 * Saves each theme note version as its own file, named by theme and UTC second, and then prunes.
 * Saving first claims a name through exclusive creation, trying the bare stamp and then suffixes 1
 * to 99, and gives up with null if all of them are taken. Only after a write succeeds does it list
 * the folder, keep the names that match this theme's pattern, sort them and delete all but the
 * newest KEEP.
 */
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
        /** The names in the folder, or null when it cannot be listed. */
        fun names(): List<String>?

        /** Creates [name] with [bytes]; false when the name is taken or the write fails. */
        fun create(name: String, bytes: ByteArray): Boolean

        fun delete(name: String): Boolean
    }

    private val STAMP: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HHmmss").withZone(ZoneOffset.UTC)

    /** Saves [text] as a version of the theme [theme]; returns the version's name, or null when none could be written. */
    fun save(text: String, theme: String, folder: Folder, nowMillis: Long): String? {
        val stamp = STAMP.format(Instant.ofEpochMilli(nowMillis))
        // Creation is exclusive, so a second save in the same second takes the next free suffix.
        val name = (0 until 100).asSequence()
            .map { n -> if (n == 0) "$theme $stamp.md" else "$theme $stamp-$n.md" }
            .firstOrNull { folder.create(it, text.toByteArray(Charsets.UTF_8)) }
            ?: return null
        // The stamp sorts by time, so the oldest versions come first.
        val own = Regex(Regex.escape(theme) + " \\d{4}-\\d{2}-\\d{2} \\d{6}(-\\d+)?\\.md")
        val versions = folder.names().orEmpty().filter { own.matches(it) }.sorted()
        // With 23 matching versions, dropLast leaves the 3 oldest, and those are deleted; a folder
        // that cannot be listed prunes nothing.
        versions.dropLast(KEEP).forEach { folder.delete(it) }
        return name
    }
}
