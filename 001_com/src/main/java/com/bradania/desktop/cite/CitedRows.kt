package com.bradania.desktop.cite

import com.bradania.desktop.family.latexKeyOf
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperMetadata
import com.bradania.mendeley.mendeley.MendeleyClient
import java.io.File

/**
 * Builds an [OpenPaper] out of a Mendeley row when something has to be copied — the BibTeX entry or
 * the citation key — so both go through the same builders an opened paper uses.
 *
 * The authors are the row's author names, or, when it has none, its flat author string split on `", "`.
 */
object CitedRows {

    fun paper(doc: MendeleyClient.RemoteDocument, groupId: String?): OpenPaper = OpenPaper(
        documentId = doc.id,
        title = doc.title,
        file = File(""),
        fileId = "",
        filehash = null,
        groupId = groupId,
        metadata = PaperMetadata(
            authors = doc.authorNames.ifEmpty { doc.authors.split(", ").filter { it.isNotBlank() } },
            year = doc.year,
            source = doc.source,
            doi = doc.doi,
            arxiv = doc.arxiv,
            // The flat author string, split into its non-blank names.
            displayAuthors = doc.authors.split(", ").filter { it.isNotBlank() },
            citationKey = doc.citationKey,
        ),
    )

    /** The BibTeX entry for this row, as [copiedBibTeX] builds it. */
    fun bibTeX(doc: MendeleyClient.RemoteDocument, groupId: String?): String = copiedBibTeX(paper(doc, groupId))

    /** The key for this row, wrapped in the current [CitationKeyForm]. */
    fun key(doc: MendeleyClient.RemoteDocument, groupId: String?): String = copiedKey(paper(doc, groupId))

    /**
     * The BibTeX that lands on the clipboard: an entry built from the paper's [BibRecord] under its own
     * key when it has one and the entry can be built, otherwise the generic entry for the paper.
     */
    fun copiedBibTeX(paper: OpenPaper): String {
        // A key alone is not enough: when BibTeX.entry returns null for this key, control falls
        // through to the generic entry.
        latexKeyOf(paper)?.let { key ->
            BibTeX.entry(BibRecord.of(paper), key)?.let { return it }
        }
        return BibTeX.entryFor(paper)
    }

    /** The paper's own key (or a generated one when it has none), wrapped by [form]. */
    fun copiedKey(paper: OpenPaper, form: CitationKeyForm = CitationKeyForm.current): String =
        form.wrap(latexKeyOf(paper) ?: CitationKeys.keyFor(paper))
}
