package com.bradania.desktop.reader

import com.bradania.desktop.cite.CitationKeyForm
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.NoteDocument.Appended
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.billing.BillingStore
import java.io.File

/** Turns a reader passage into one honestly attributed appended note block. */
object SendToNote {
    fun format(passage: NotePassage, source: String, markdown: Boolean): String {
        val quote = passage.quote?.trim().orEmpty()
        val comment = passage.comment?.trim().orEmpty()
        // Without a quote, the block is just the comment and source on one line; if both are
        // blank, it is empty.
        val body = if (quote.isEmpty()) {
            "$comment $source".trim()
        } else {
            val quoted = if (markdown) {
                // Every line of quote and source becomes its own blockquote line.
                "$quote $source".lines().joinToString("\n") { "> ${it.trim()}".trimEnd() }
            } else {
                "\u201C$quote\u201D $source"
            }
            // The comment follows the quote after a blank line, so in markdown it stays outside
            // the blockquote.
            if (comment.isEmpty()) quoted else "$quoted\n\n$comment"
        }
        if (markdown) {
            // The source marker is appended only in markdown notes and returns early; plain-text
            // notes never carry it.
            passage.source?.marker()?.let { return "$body\n$it" }
        }
        return body
    }

    /** The source line for [pages] of [paper], in the given citation [form]. */
    fun source(
        paper: OpenPaper,
        labels: PageLabels,
        pages: List<Int>,
        form: CitationKeyForm = CitationKeyForm.current,
    ): String {
        // With a quote, the source follows it inside the same block, e.g. "quote" (@key).
        val source = CitationKeys.sourceLine(paper, labels.citation(pages), form)
        // Only a BARE `@key` needs the parentheses.
        return if (form == CitationKeyForm.BARE) "($source)" else source
    }

    /**
     * Opens [note], polls the note document and appends [passage] under [section]. The
     * source line names [labels]'s edition. Returns [Appended.NOT_LOADED] when the opened
     * document is not a note document.
     */
    suspend fun send(
        paper: OpenPaper,
        labels: PageLabels,
        passage: NotePassage,
        note: File,
        section: String? = null,
    ): Appended {
        // Make sure the paper's citation key exists before the source line is built.
        if (!paper.isLocal && BillingStore.entitlements.isUnlocked) PaperBibliography.ensure(paper)

        val document = CompanionDocuments.acquire(note)
        return try {
            if (document !is NoteDocument) return Appended.NOT_LOADED
            // The document is polled before formatting so the append lands on its current
            // contents.
            document.poll()
            val text = format(passage, source(paper, labels, passage.pages), NoteDocument.isMarkdown(note))
            document.append(text, section)
        } finally {
            // Release runs on every path, including the early NOT_LOADED return and a throwing
            // poll or append, so each acquire is paired with exactly one release.
            CompanionDocuments.release(document)
        }
    }
}
