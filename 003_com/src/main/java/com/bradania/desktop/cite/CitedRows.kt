/*
 * Maps a remote Mendeley document onto an OpenPaper, so the BibTeX entry and citation-key builders
 * for open papers work on it unchanged; each helper builds a new paper per call.
 */
package com.bradania.desktop.cite

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperMetadata
import com.bradania.mendeley.mendeley.MendeleyClient
import java.io.File

/** A cited row as a paper (so it gets its own key, entry and style). */
object CitedRows {

    fun paper(
        doc: MendeleyClient.RemoteDocument,
        groupId: String?,
    ): OpenPaper = OpenPaper(
        id = doc.id,
        title = doc.title,
        file = File(""),
        text = "",
        null,
        groupId = groupId,
        metadata = PaperMetadata(
            authors = doc.authorNames.ifEmpty {
                // Fallback when authorNames is empty: split the joined author string on
                // comma-space and drop blanks, so "A, , B" gives [A, B].
                doc.authors.split(", ").filter { it.isNotBlank() }
            },
            year = doc.year,
            publication = doc.source,
            doi = doc.doi,
            arxiv = doc.arxiv,
            tags = doc.authors.split(", ").filter { it.isNotBlank() },
        ),
    )

    fun bibTeX(doc: MendeleyClient.RemoteDocument, groupId: String?): String =
        BibTeX.entryFor(paper(doc, groupId))

    /**
     * Same mapping as bibTeX, so the key and entry agree.
     */
    fun key(doc: MendeleyClient.RemoteDocument, groupId: String?): String =
        CitationKeys.cite(paper(doc, groupId))
}
