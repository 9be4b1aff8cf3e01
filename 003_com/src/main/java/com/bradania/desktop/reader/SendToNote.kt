package com.bradania.desktop.reader

import com.bradania.desktop.cite.CitationKeyForm
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.companion.CompanionDocument
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.BillingStore

import java.io.File

object SendToNote {

    /**
     * Builds the exact text a row's send button adds to the note.
     *
     * A quoted passage is followed by its source line. In a Markdown note the
     * quote becomes a `>` block; in a plain-text note the quote is
     * typographically marked. A comment goes in unquoted.
     */
    fun format(passage: NotePassage, source: String, markdown: Boolean): String {
        // A null quote or comment and a blank one are handled alike, as empty.
        val quote = passage.quote?.trim().orEmpty()
        val comment = passage.comment?.trim().orEmpty()

        // With no quote and no comment, trim drops the leading space and the block is just the
        // source.
        val block = if (quote.isEmpty()) {
            "$comment $source".trim()
        } else {
            // The source line is quoted along with the passage, and each line is prefixed
            // separately. trimEnd makes an empty line a bare ">" rather than "> ", so "a\n\nb (K)"
            // becomes "> a\n>\n> b (K)".
            val quoted = if (markdown) {
                "$quote $source".lines().joinToString("\n") { "> ${it.trim()}".trimEnd() }
            } else {
                "\u201C$quote\u201D $source"
            }
            // The blank line keeps the comment outside the quoted block.
            if (comment.isEmpty()) quoted else "$quoted\n\n$comment"
        }

        // In a Markdown note the passage's source marker follows the block on its own line.
        val mark = if (markdown) passage.source?.marker() else null
        return if (mark == null) block else "$block\n$mark"
    }

    /** The attribution for [paper] and the [pages] a passage lands on, in the
     *  given [form]; a bare key is wrapped in parentheses. */
    fun source(
        paper: OpenPaper,
        labels: PageLabels,
        pages: List<Int>,
        form: CitationKeyForm = CitationKeyForm.current,
    ): String {
        val key = CitationKeys.sourceLine(paper, labels.citation(pages), form)
        // Only the bare form is wrapped; other forms are used as returned.
        return if (form == CitationKeyForm.BARE) "($key)" else key
    }

    /** Formats [passage] for the note at [note] and appends it. */
    suspend fun send(
        paper: OpenPaper,
        labels: PageLabels,
        passage: NotePassage,
        note: File,
        /** The section the text is filed under, or `null`. */
        section: String? = null,
    ): NoteDocument.Appended {
        // A non-local paper with unlocked entitlements gets its bibliography
        // entry ensured before the source line is built.
        if (!paper.isLocal && BillingStore.entitlements.isUnlocked()) {
            PaperBibliography.ensure(paper)
        }
        val document = CompanionDocuments.acquire(note)
        try {
            // A document that is not a NoteDocument gets nothing appended.
            if (document !is NoteDocument) return NoteDocument.Appended.NOT_LOADED
            document.poll()
            return document.append(
                text = format(
                    passage,
                    source(paper, labels, passage.pages),
                    NoteDocument.isMarkdown(note),
                ),
                section = section,
            )
        } finally {
            // Runs on every exit, including the early NOT_LOADED return, so each acquire is
            // matched by exactly one release.
            CompanionDocuments.release(document)
        }
    }
}
