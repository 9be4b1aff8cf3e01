package com.bradania.desktop.companion

import com.bradania.desktop.cite.BibRecord
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.cite.CitedRows
import com.bradania.zotero.zotero.ThemeZoteroSync
import com.bradania.zotero.zotero.ZoteroClient

/** The sync pass over a note's text, apart from the renderer. */
internal suspend fun ThemeZoteroNotes.Maker.merge(
    text: String,
    noteHtml: String,
): ThemeZoteroSync.Merged {
    val outline = NoteOutline.parse(text)
    val parts = ThemeZoteroNotes.parts(outline, remoteKey)
    // What the note cites: the links the note itself carries and the source
    // of each outline line.
    val documentIds =
        ThemeZoteroSync.citedItems(noteHtml) +
            outline.blocks.mapNotNull { it.source?.documentId }
    // The rows are looked up once here rather than once per mark.
    val rows = ThemeZoteroNotes.catalogRows(context, account, documentIds)
    // The catalog answers only from the rows looked up above. Ids outside that set get no paper
    // and no key.
    val papers = object : ThemeZoteroSync.Catalog {
        override fun paper(documentId: String): ZoteroClient.RemoteDocument? = rows[documentId]

        // Null when the note cites no row for this id, or when building a citation key from the
        // row throws, so one bad row cannot fail the whole merge.
        override fun key(documentId: String): String? {
            val row = rows[documentId] ?: return null
            return runCatching {
                val paper = CitedRows.paper(row, row.groupId)
                CitationKeys.keyFor(BibRecord.of(paper, null))
            }.getOrNull()
        }
    }
    // The merge receives both the outline parts and the current note HTML, so links in either are
    // resolved against the same catalog.
    return ThemeZoteroSync.merged(text, parts, noteHtml, title, account, papers, referencesHeading)
}
