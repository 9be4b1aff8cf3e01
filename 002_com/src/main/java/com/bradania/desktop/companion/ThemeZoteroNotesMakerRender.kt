/*
 * Renders the theme-note body: gathers the document ids that the outline's blocks cite, fetches
 * their catalog rows, and passes those with the outline's parts to ThemeZoteroNote.html.
 */
package com.bradania.desktop.companion

import com.bradania.zotero.cite.styles.ThemeCitations
import com.bradania.zotero.companion.NoteOutline
import com.bradania.zotero.zotero.ThemeZoteroNote

/** The theme-note body for [outline], with its references formatted by [citations]. */
internal suspend fun ThemeZoteroNotes.Maker.render(outline: NoteOutline, citations: ThemeCitations): String {
    // A set keeps each cited id once, even when several blocks share a source; blocks without a
    // source add nothing.
    val cited = HashSet<String>()
    for (block in outline.blocks) block.source?.documentId?.let { cited.add(it) }
    val catalog = ThemeZoteroNotes.catalogRows(context, account, cited)
    return ThemeZoteroNote.html(
        parts = ThemeZoteroNotes.parts(outline, remoteKey),
        theme = title,
        catalog = catalog,
        citations = citations,
        headingLabel = referencesHeading,
        account = account,
    )
}
