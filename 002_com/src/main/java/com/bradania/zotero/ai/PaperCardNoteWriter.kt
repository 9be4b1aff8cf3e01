package com.bradania.zotero.ai

import com.bradania.zotero.zotero.ThemeZoteroNoteState

/**
 * Writes a paper's AI card, and its saved-highlights note, as Zotero child
 * notes. [groupId] names a group library, or null for the user's own library.
 * Versions are Zotero object versions; a write at a stale version fails with
 * ZoteroConflictException.
 */
interface PaperCardNoteWriter {
    /** The card note under [key] with its version, or null when it no longer exists. */
    suspend fun cardNote(key: String, groupId: String?): ThemeZoteroNoteState?

    /** Replaces the card note under [key] at [version]; returns the new version. */
    suspend fun updateCardNote(key: String, groupId: String?, html: String, version: Int): Int

    /** Creates a card note under [parent] (or standalone when null); returns its key and version. */
    suspend fun createCardNote(html: String, parent: String?, groupId: String?): Pair<String, Int?>

    /** The card note's current HTML and version, for margin-stamp cleaning. */
    suspend fun content(key: String, groupId: String?): ThemeZoteroNoteState?

    /** Writes [html] over the card note at version [from]; returns the new version. */
    suspend fun write(groupId: String?, key: String, html: String, from: Int): Int

    /** The saved-highlights note's current HTML and version. */
    suspend fun highlightsContent(groupId: String?, key: String): ThemeZoteroNoteState?

    /** Writes [html] over the saved-highlights note at version [from]; returns the new version. */
    suspend fun writeHighlights(groupId: String?, key: String, html: String, from: Int): Int
}
