/*
 * Renders an outline as Zotero note HTML, looking up the catalog rows of the outline's sources
 * first.
 */
package com.bradania.desktop.companion

import com.bradania.mendeley.cite.styles.ThemeCitations
import com.bradania.zotero.zotero.ThemeZoteroNote

/** The Zotero note HTML for an outline. */
internal suspend fun ThemeZoteroNotes.Maker.render(
    outline: NoteOutline,
    citations: ThemeCitations,
): String {
    // The set collapses repeated document ids, so each source is looked up once.
    val papers = ThemeZoteroNotes.catalogRows(
        context,
        account,
        outline.blocks.mapNotNull { it.source?.documentId }.toHashSet(),
    )
    return ThemeZoteroNote.html(
        ThemeZoteroNotes.parts(outline, remoteKey),
        title,
        papers,
        citations,
        referencesHeading,
        account,
    )
}
