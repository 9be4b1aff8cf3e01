package com.bradania.desktop.reader

import com.bradania.desktop.cite.CitationKeyForm
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.BillingStore
import java.io.File

/**
 * Appends quoted passages, with their citation line, to a note file.
 */
object SendToNote {

    /**
     * The appended block: the quote with its [source] line, then the comment
     * after a blank line. A passage without a quote is the comment followed by
     * [source]. With [markdown] the quote is written as a `> ` block quote and
     * the passage's source marker, when there is one, ends the block;
     * otherwise the quote is set in typographic quotes.
     */
    fun format(passage: NotePassage, source: String, markdown: Boolean): String {
        val quote = passage.quote?.trim().orEmpty()
        val comment = passage.comment?.trim().orEmpty()
        val base = if (quote.isEmpty()) {
            (comment + " " + source).trim()
        } else {
            val quoted = if (markdown) {
                (quote + " " + source).lines().joinToString("\n") { ("> " + it.trim()).trimEnd() }
            } else {
                "“$quote” $source"
            }
            if (comment.isEmpty()) quoted else "$quoted\n\n$comment"
        }
        if (!markdown) return base
        // The marker is appended only in markdown, as its own final line after the quote or
        // comment.
        return passage.source?.marker()?.let { "$base\n$it" } ?: base
    }

    /**
     * The citation line for [pages] of [paper] in the given [form]; the bare
     * form is wrapped in parentheses.
     */
    fun source(
        paper: OpenPaper,
        labels: PageLabels,
        pages: List<Int>,
        form: CitationKeyForm = CitationKeyForm.current
    ): String {
        val key = CitationKeys.sourceLine(paper, labels.citation(pages), form)
        // Example: a bare key "Smith 2020, p. 4" becomes "(Smith 2020, p. 4)"; other forms come
        // back unchanged.
        return if (form == CitationKeyForm.BARE) "($key)" else key
    }

    /**
     * Append [passage], with its citation line, to [note], passing [section]
     * on to the append. Returns [NoteDocument.Appended.NOT_LOADED] when [note]
     * does not open as a note document.
     */
    suspend fun send(
        paper: OpenPaper,
        labels: PageLabels,
        passage: NotePassage,
        note: File,
        section: String? = null
    ): NoteDocument.Appended {
        // Load the bibliography of a non-local paper first, when entitled.
        if (!paper.isLocal && BillingStore.entitlements.isUnlocked()) PaperBibliography.ensure(paper)
        // Acquired before the type check so the finally can release whatever was returned.
        val doc = CompanionDocuments.acquire(note)
        return try {
            if (doc !is NoteDocument) {
                NoteDocument.Appended.NOT_LOADED
            } else {
                // Pick up the document's current state before appending.
                doc.poll()
                doc.append(
                    format(
                        passage,
                        source(paper, labels, passage.pages),
                        markdown = NoteDocument.isMarkdown(note)
                    ),
                    section
                )
            }
        } finally {
            // Released even when the acquired document is not a note or the append throws, so
            // every acquire is paired with a release.
            CompanionDocuments.release(doc)
        }
    }
}
