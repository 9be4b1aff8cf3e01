package com.bradania.desktop.companion

import com.bradania.desktop.companion.NoteOutline
import com.bradania.zotero.zotero.ThemeZoteroSync

/** One edited mirror body → the fields an upstream push writes back: the text merged with
 *  the note's saved body, and the parts to store. */
internal suspend fun ThemeZoteroNotes.Maker.merge(text: String, noteHtml: String): ThemeZoteroSync.Merged? {
    val outline = NoteOutline.parse(text)
    val parts = ThemeZoteroNotes.parts(outline, remoteKey)
    // Documents cited by the saved note and by the edited text both go into the catalog, so a
    // reference that the edit drops or adds still finds its row.
    val cited = ThemeZoteroSync.citedItems(noteHtml) + outline.blocks.mapNotNull { it.source?.documentId }
    return ThemeZoteroSync.merged(
        fresh = text,
        parts = parts,
        noteHtml = noteHtml,
        theme = title,
        account = account,
        catalog = RowsCatalog(ThemeZoteroNotes.catalogRows(context, account, cited)),
        referencesHeading = referencesHeading,
    )
}
