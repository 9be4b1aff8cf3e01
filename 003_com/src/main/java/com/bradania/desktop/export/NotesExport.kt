/*
 * Turns a list of stored highlights and a `Paper`'s facts into three exports: markdown, a JSON
 * bundle, and an HTML block for Mendeley notes. Notes that `MarkupNotes` links to a markup are not
 * listed on their own; their text is merged into that markup's comment by `comment`. The lazily
 * built maps `markupNotes`, `attachedNotes` and `ownComments` are shared by all outputs and
 * computed at most once per instance. Markdown groups the notes by page, while the bundle and the
 * HTML use `getLiveNotes` ordering. `writeTo` saves the markdown and the bundle.
 */
package com.bradania.desktop.export

import android.os.Build
import com.bradania.desktop.cite.CitationKeyForm
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.mendeley.MendeleyNotesField
import com.bradania.mendeley.reader.MarkupNotes
import com.bradania.mendeley.util.nowIso
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Export a paper's highlights to plain files on disk.
 *
 * Two outputs, written side by side:
 *   • `<title>-notes.md` — a markdown summary of the notes, grouped by page.
 *   • `<title>-notes-bundle.json` — the notes plus the paper's CSL-JSON item.
 */
class NotesExport(
    private val highlights: List<StoredHighlight>,
    private val paper: Paper,
    private val labels: PageLabels = PageLabels.NONE,
) {

    /** The identity + bibliographic facts the bundle and CSL item need. */
    data class Paper(
        val fileId: String,
        val title: String,
        val authors: List<String> = emptyList(),
        val year: Int? = null,
        val doi: String? = null,
        val mendeleyDocumentId: String? = null,
        val arxiv: String? = null,
        val mendeleyGroupId: String? = null,
        /** The citation key, or null to omit. */
        val citationKey: String? = null,
    ) {
        /**
         * `of` is `facts` plus a citation key. `facts` trims author names and drops blank ones,
         * turns a blank DOI or arXiv id into null, and keeps the document and group ids only for
         * papers that are not local.
         */
        companion object {
            /** The plain facts plus the paper's citation key. */
            fun of(paper: OpenPaper): Paper = facts(paper)
                .copy(citationKey = CitationKeys.keyFor(paper))

            /** Plain facts of the paper, without a citation key. */
            fun facts(paper: OpenPaper): Paper = Paper(
                fileId = paper.fileId,
                title = paper.title,
                authors = paper.metadata?.authors.orEmpty().map { it.trim() }.filter { it.isNotEmpty() },
                year = paper.metadata?.year,
                doi = paper.metadata?.doi?.trim()?.ifEmpty { null },
                mendeleyDocumentId = if (!paper.isLocal) paper.documentId else null,
                arxiv = paper.metadata?.arxiv?.trim()?.ifEmpty { null },
                mendeleyGroupId = paper.groupId?.ifEmpty { null }?.takeIf { !paper.isLocal },
            )
        }
    }

    /**
     * Joins the highlight's own reader note with any attached note's text, own note first. For
     * example, "a" and "b" give "a\nb". An attached note whose text is blank is ignored, and the
     * result is null when nothing is left.
     */
    private fun comment(markupId: String): String? {
        val own = ownComments[markupId]
        val attached = markupNotes[markupId]?.text?.ifBlank { null }
        return listOfNotNull(own, attached).joinToString("\n").ifEmpty { null }
    }

    /** Filesystem-safe base name derived from the paper title. */
    val baseName: String = safeName(paper.title)

    /** Note-linked markups, keyed by the markup they annotate (computed once). */
    private val markupNotes: Map<String, StoredHighlight> by lazy { MarkupNotes.notesByMarkup(highlights) }
    /** Note ids that live as markup comments — excluded from per-page listings. */
    private val attachedNotes: Set<String> by lazy { markupNotes.values.map { it.id }.toSet() }
    /**
     * Maps highlight id to reader note, skipping highlights without one. If ids repeat, `toMap`
     * keeps the last note.
     */
    private val ownComments: Map<String, String> by lazy {
        highlights.mapNotNull { h -> h.readerNote?.let { h.id to it } }.toMap()
    }

    /**
     * Masks off the alpha byte and pads to six lowercase hex digits, so 0xFF336699 becomes
     * "#336699".
     */
    private fun colorHex(argb: Int) = "#%06x".format(argb and 0xFFFFFF)

    /**
     * Deduplicates by id, keeping the first occurrence, and drops notes that live as markup
     * comments. It then sorts by page ascending and, within a page, by the first rect's top
     * descending. A note with no rects sorts as top 0, and ties keep their input order.
     */
    private fun getLiveNotes(): List<StoredHighlight> =
        highlights.distinctBy { it.id }
            .filterNot { it.id in attachedNotes }
            .sortedWith(compareBy<StoredHighlight>({ it.pageIndex },
                { -(it.pageRects.firstOrNull()?.top?.toInt() ?: 0) }))

    /** Number of distinct highlights (by id). */
    val noteCount: Int get() = highlights.distinctBy { it.id }.size

    // ── Markdown ─────────────────────────────────────────────────────────────

    fun markdown(): String = buildString {
        // Uses the sanitized `baseName` as the heading, not the raw title.
        appendLine("# $baseName")
        appendLine()
        // The reference line appears only when a citation key exists. It has the form "Smith et
        // al., 2020 — " followed by the wrapped key, and the short reference and dash are left out
        // when the reference is empty.
        paper.citationKey?.let { key ->
            val ref = shortReference()
            listOfNotNull(ref.takeIf { it.isNotEmpty() }, CitationKeyForm.current.wrap(key))
                .joinToString(" — ")
                .let { appendLine(it) }
            appendLine()
        }
        // Unlike the bundle, markdown keeps input order within a page. Duplicates are removed per
        // page at the inner loop, and `toSortedMap` orders the pages ascending.
        val byPage = highlights.filterNot { it.id in attachedNotes }
            .groupBy { it.pageIndex }.toSortedMap()
        for ((page, notes) in byPage) {
            // `pageIndex` is zero-based, so index 4 with a differing label prints the label
            // followed by "(PDF p.5)".
            val pageHeader = labels.cite(page) +
                if (labels.differs(page)) " (PDF p.${page + 1})" else ""
            appendLine("## p.$pageHeader")
            appendLine()
            for (h in notes.distinctBy { it.id }) {
                // The same suffix is appended to every bullet, whatever the highlight kind.
                val link = NotesLink.suffix(paper.mendeleyDocumentId, paper.fileId,
                    paper.mendeleyGroupId, page, h.remoteKey)
                // Sticky notes and underlines have their own bullet styles. Every other kind is
                // shown as highlighted text, or as "(area highlight)" when it has no text.
                when (h.kind) {
                    "sticky_note" -> appendLine("- 📝 ${h.text ?: ""}$link")
                    "underline" -> appendLine("- _${h.text ?: ""}_$link")
                    else -> appendLine((h.text?.let { "- ==$it==" } ?: "- (area highlight)") + link)
                }
                // A sticky note's text is already its note, so it gets no comment. Comment line
                // breaks are indented four spaces so they stay inside the nested bullet.
                if (h.kind != "sticky_note") {
                    comment(h.id)?.let { note ->
                        append("  - 📝 ").appendLine(note.replace("\n", "\n    "))
                    }
                }
            }
            appendLine()
        }
    }

    // ── Bundle (CSL-JSON + notes) ────────────────────────────────────────────

    fun cslItem(): JSONObject {
        // A DOI link takes priority over an arXiv link.
        val url = paper.doi?.let { "https://doi.org/$it" }
            ?: paper.arxiv?.let { "https://arxiv.org/abs/$it" }
        return JSONObject().apply {
            // This id matches the `itemId` written on every note in `bundle`, which ties the notes
            // to this item.
            put("id", paper.mendeleyDocumentId ?: paper.fileId)
            put("type", "article-journal")
            put("title", paper.title)
            put("author", JSONArray(paper.authors.map { cslName(it) }))
            // CSL dates are nested arrays, so a year of 2020 becomes {"date-parts": [[2020]]}.
            paper.year?.let { put("issued", JSONObject().put("date-parts", JSONArray().put(JSONArray().put(it)))) }
            paper.citationKey?.let { put("citation-key", it) }
            paper.doi?.let { put("DOI", it) }
            url?.let { put("url", it) }
            paper.mendeleyDocumentId?.let {
                put("x-mendeley-document-id", it)
                put("x-mendeley-uri", "https://www.mendeley.com/reference-manager/reader/$it/")
            }
            paper.mendeleyGroupId?.let { put("x-mendeley-group-id", it) }
            put("x-scholar-file-id", paper.fileId)
        }
    }

    fun bundle(): JSONObject {
        // Must fall back the same way as the `id` in `cslItem`.
        val itemId = paper.mendeleyDocumentId ?: paper.fileId
        val notes = getLiveNotes().map { h ->
            JSONObject().apply {
                put("id", h.id)
                put("itemId", itemId)
                put("kind", h.kind)
                // Stored pages are zero-based, but the exported page is one-based. `putOpt` leaves
                // out `pageLabel` when `printed` returns null.
                put("page", h.pageIndex + 1)
                putOpt("pageLabel", labels.printed(h.pageIndex))
                put("sectionPath", JSONArray())
                putOpt("text", h.text)
                // Sticky notes carry no comment, which matches the markdown output.
                putOpt("comment", if (h.kind == "sticky_note") null else comment(h.id))
                put("color", colorHex(h.colorArgb))
                // Highlights without a creation time are stamped with the export time.
                put("createdAt", h.createdAt ?: nowIso())
                paper.mendeleyDocumentId?.let {
                    put("zoteroSelectURI", "https://www.mendeley.com/reference-manager/reader/$it/")
                }
                put("bradaniaURI", "scholar://annotation/${h.id}")
            }
        }
        return JSONObject().apply {
            put("schemaVersion", 1)
            put("exportedAt", nowIso())
            put("source", "Desktop (${Build.MODEL})")
            put("items", JSONArray().put(cslItem()))
            put("notes", JSONArray(notes))
        }
    }

    /**
     * The notes + citation packaged as a single HTML block for a Mendeley item's
     * "Notes" field, closed by the notes field's end line for [date].
     */
    fun notesHtml(date: String = nowIso().take(10)): String {
        val body = StringBuilder()
        // Title, reference, note text and comments all pass through `esc` before they enter the
        // HTML.
        body.append("<p><small>Bradania notes</small></p>")
        body.append("<h1>").append(esc(paper.title)).append("</h1>")
        shortReference().takeIf { it.isNotEmpty() }?.let {
            body.append("<p>").append(esc(it)).append("</p>")
        }
        for (h in getLiveNotes()) {
            val citation = "(${labels.citation(listOf(h.pageIndex))})"
            // A sticky note without text produces nothing.
            if (h.kind == "sticky_note") {
                h.text?.let { body.append("<p>").append(esc(it)).append(" ").append(citation).append("</p>") }
                continue
            }
            // A highlight without text gets no span, but its comment is still written below.
            h.text?.let { text ->
                body.append("<p><span style=\"background-color: ").append(colorHex(h.colorArgb)).append("\">")
                    .append(esc(text)).append("</span> ").append(citation).append("</p>")
            }
            comment(h.id)?.let { body.append("<p>").append(esc(it)).append("</p>") }
        }
        // The end line always comes last, after every note.
        return body.append(MendeleyNotesField.endLine(date)).toString()
    }

    /**
     * Gives "Smith et al., 2020" for several authors and "Smith, 2020" for one. With no authors
     * and no year the result is empty, and callers then skip the reference line.
     */
    private fun shortReference(): String {
        val byline = paper.authors.firstOrNull()?.let {
            if (paper.authors.size > 1) "$it et al." else it
        }
        return listOfNotNull(byline, paper.year?.toString()).joinToString(", ")
    }

    /** Write both files into [dir] (created if needed) and return them. */
    fun writeTo(dir: File): List<File> {
        // The result of `mkdirs` is not checked. `writeText` replaces any existing file of the
        // same name.
        dir.mkdirs()
        val md = File(dir, "$baseName-notes.md").apply { writeText(markdown()) }
        val json = File(dir, "$baseName-notes-bundle.json").apply { writeText(bundle().toString(2)) }
        return listOf(md, json)
    }

    companion object {
        /**
         * Reserved path characters and control characters become spaces, runs of whitespace
         * collapse, and trailing dots are removed. The name is then cut to 80 characters, with
         * "notes" used when nothing remains. For example, "A/B: test." becomes "A B test".
         */
        fun safeName(title: String): String =
            title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
                .replace(Regex("\\s+"), " ").trim().trimEnd('.').take(80).trim()
                .ifEmpty { "notes" }

        /** Best-effort "Given Family" / "Family, Given" → CSL name. Handles the
         *  common cases; an unparseable name falls back to its literal form. */
        fun cslName(raw: String): JSONObject {
            val s = raw.trim()
            val comma = s.indexOf(',')
            // The text before the first comma is the family name: "Curie, Marie" gives family
            // Curie and given Marie. A leading comma leaves no family name, so the whole string is
            // used as the literal.
            if (comma >= 0) {
                val family = s.substring(0, comma).trim()
                val given = s.substring(comma + 1).trim()
                return if (family.isEmpty()) JSONObject().put("literal", s)
                else JSONObject().put("family", family).apply { if (given.isNotEmpty()) put("given", given) }
            }
            // The string is split on plain spaces only. "Marie Salomea Curie" gives family Curie
            // and given "Marie Salomea", while a single word stays literal.
            val parts = s.split(" ").filter { it.isNotEmpty() }
            if (parts.size < 2) return JSONObject().put("literal", s)
            return JSONObject().put("family", parts.last()).put("given", parts.dropLast(1).joinToString(" "))
        }

        /**
         * The ampersand is replaced first so that the entities added by the later replacements are
         * not escaped a second time.
         */
        private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")
    }
}
