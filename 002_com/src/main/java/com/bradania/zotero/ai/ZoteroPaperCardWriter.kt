/*
 * Implements every PaperCardNoteWriter call with two private helpers over ZoteroClient. note
 * fetches an item and returns its version and HTML, or null when the item is missing or trashed.
 * replace patches only the note field at a given version and returns the version patchItem
 * reports. Card notes and the saved-highlights note share these same paths and differ only by key;
 * createCardNote is the one call that goes to createNote.
 */
package com.bradania.zotero.ai

import com.bradania.zotero.zotero.ThemeZoteroNoteState
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException
import org.json.JSONObject

/** [PaperCardNoteWriter] over the Zotero Web API through [client]. */
class ZoteroPaperCardWriter(private val client: ZoteroClient) : PaperCardNoteWriter {

    /** The note's version and HTML; null when it is gone or in the trash. */
    private suspend fun note(key: String, groupId: String?): ThemeZoteroNoteState? {
        val item = try {
            client.fetchItem(key, groupId)
        } catch (_: ZoteroNotFoundException) {
            return null
        }
        // deleted may come as a number or a boolean, and optInt does not read a boolean, so both
        // readings are checked; either one marking the item gives null.
        if (item.data.optInt("deleted", 0) != 0 || item.data.optBoolean("deleted", false)) return null
        return ThemeZoteroNoteState(item.version, item.data.optString("note"))
    }

    /**
     * The version is passed to patchItem so Zotero can reject a write made against a stale copy.
     */
    private suspend fun replace(key: String, groupId: String?, html: String, version: Int): Int =
        client.patchItem(key, JSONObject().put("note", html), version, groupId)

    override suspend fun cardNote(key: String, groupId: String?): ThemeZoteroNoteState? = note(key, groupId)

    override suspend fun updateCardNote(key: String, groupId: String?, html: String, version: Int): Int =
        replace(key, groupId, html, version)

    // Zotero's create answer carries no note version here, so it is left unknown.
    override suspend fun createCardNote(html: String, parent: String?, groupId: String?): Pair<String, Int?> =
        client.createNote(html, parent, groupId) to null

    override suspend fun content(key: String, groupId: String?): ThemeZoteroNoteState? = note(key, groupId)

    override suspend fun write(groupId: String?, key: String, html: String, from: Int): Int =
        replace(key, groupId, html, from)

    override suspend fun highlightsContent(groupId: String?, key: String): ThemeZoteroNoteState? = note(key, groupId)

    override suspend fun writeHighlights(groupId: String?, key: String, html: String, from: Int): Int =
        replace(key, groupId, html, from)
}
