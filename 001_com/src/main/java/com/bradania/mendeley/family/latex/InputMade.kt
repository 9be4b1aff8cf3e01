package com.bradania.mendeley.family.latex

import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.mendeley.MendeleyClient

import java.io.File

/**
 * Builds the catalogue entry for one paper: its highlights, each linked to its
 * page and annotation, plus a link to the paper itself.
 */
internal suspend fun MendeleyCatalogueSource.inputMade(
    doc: MendeleyClient.RemoteDocument,
    groupId: String,
    fileId: String?,
    pdf: File?
): LaTeXCatalogue.Made? {
    // With no file id the record is looked up with an empty id; a null record means no catalogue
    // entry at all.
    val paper = record(doc, groupId, fileId ?: "") ?: return null
    // Without a PDF the paper still gets an entry, just with no highlights.
    val marks = if (pdf == null) emptyList() else highlights.ofFile(pdf)
    return paper.made(
        highlights.highlights(marks, { page, annotation ->
            NotesLink.url(doc.id, fileId, groupId, page, annotation)
        }),
        NotesLink.url(doc.id, fileId, groupId, 0, null)
    )
}
