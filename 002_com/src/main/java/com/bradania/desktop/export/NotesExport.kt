package com.bradania.desktop.export

import android.os.Build
import com.bradania.desktop.cite.CitationKeyForm
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.reader.MarkupNotes
import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.export.NotesBundleBuilder
import com.bradania.zotero.export.NotesLink
import com.bradania.zotero.export.NotesMarkdownRow
import com.bradania.zotero.export.NotesStructure
import com.bradania.zotero.export.ZoteroNoteHtmlRenderer
import com.bradania.mendeley.util.nowIso
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exports a document's highlights as a markdown file plus a JSON notes bundle carrying one
 * CSL item for the document.
 *
 * - [colorHex]: `#rrggbb`, alpha dropped
 * - [comment]: the reader note attached to a markup record (see [MarkupNotes])
 * - [noteCount]: counts DISTINCT ids, since one highlight may be stored once per rectangle
 */
class NotesExport(
    private val highlights: List<StoredHighlight>,
    private val paper: Paper,
    private val labels: PageLabels = PageLabels.NONE,
) {
    /** The facts a note needs from its paper. */
    data class Paper(
        val fileId: String,
        val title: String,
        val authors: List<String> = emptyList(),
        val year: Int? = null,
        val doi: String? = null,
        val zoteroItemKey: String? = null,
        val arxiv: String? = null,
        /**
         * Set only when the paper lives in a group library and is not a local file.
         */
        val zoteroGroupId: String? = null,
        /**
         * The paper's citation key, or null when it has none.
         */
        val citationKey: String? = null,
    ) {
        companion object {
            /** [facts] of [paper] plus its citation key from [CitationKeys]. */
            fun of(paper: OpenPaper): Paper =
                facts(paper).copy(citationKey = CitationKeys.keyFor(paper))

            /** The paper's facts, without a citation key. Blank metadata values become null. */
            fun facts(paper: OpenPaper): Paper {
                // The metadata may be null. In that case authors come out empty and year, DOI and
                // arXiv id come out null.
                val meta = paper.metadata
                return Paper(
                    fileId = paper.fileId,
                    title = paper.title,
                    authors = meta?.authors.orEmpty().map { it.trim() }.filter { it.isNotEmpty() },
                    year = meta?.year,
                    doi = meta?.doi?.trim()?.takeIf { it.isNotEmpty() },
                    // A local file has no Zotero item key.
                    zoteroItemKey = if (paper.isLocal) null else paper.documentId,
                    arxiv = meta?.arxiv?.trim()?.takeIf { it.isNotEmpty() },
                    zoteroGroupId = paper.groupId?.takeIf { it.isNotEmpty() && !paper.isLocal },
                )
            }
        }
    }

    /**
     * Both exported files are named from this, so the same title always gives the same file names.
     */
    val baseName: String = safeName(paper.title)

    /**
     * This is built on first use, because markdown and bundle both look up comments and a plain
     * export without links may never need it.
     */
    private val markupNotes: Map<String, StoredHighlight> by lazy { MarkupNotes.notesByMarkup(highlights) }

    val noteCount: Int
        get() = highlights.distinctBy { it.id }.size

    fun markdown(links: Boolean = false): String = buildString {
        // A sorted map makes pages come out in ascending page index order whatever order the
        // highlights were stored in.
        val byPage = highlights.groupBy { it.pageIndex }.toSortedMap()
        appendLine("# $baseName")
        appendLine()
        paper.citationKey?.let { key ->
            // Short reference, then the wrapped key.
            appendLine(listOfNotNull(shortReference().takeIf { it.isNotEmpty() }, CitationKeyForm.current.wrap(key)).joinToString(" — "))
            appendLine()
        }
        for ((page, pageNotes) in byPage) {
            // Highlights stored once per rectangle share an id, so duplicates are dropped here to
            // keep each note to a single row.
            val lines = pageNotes.distinctBy { it.id }.flatMap { note ->
                val link = if (links) {
                    NotesLink.suffix(
                        paper.zoteroItemKey, paper.fileId, paper.zoteroGroupId,
                        page, note.remoteKey,
                    )
                } else {
                    ""
                }
                // A sticky note's own text already is the note, so only markup kinds are given a
                // reader comment.
                NotesMarkdownRow.lines(
                    note.kind, note.text,
                    NotesMarkdownRow.isArea(note.kind, note.pageRects),
                    if (note.kind != "sticky_note") comment(note.id) else null, link,
                )
            }
            // A page whose notes all render to no lines gets no heading.
            if (lines.isNotEmpty()) {
                // The heading cites the printed page label; the 1-based PDF page is added only
                // when it differs from that label.
                appendLine("## p.${labels.cite(page)}" + if (labels.differs(page)) " (PDF p.${page + 1})" else "")
                appendLine()
                lines.forEach { appendLine(it) }
                appendLine()
            }
        }
    }

    private fun shortReference(): String {
        val who = paper.authors.firstOrNull()?.let { first ->
            if (paper.authors.size > 1) "$first et al." else first
        }
        // Without authors or a year this is empty, and the line above then shows only the wrapped
        // key.
        return listOfNotNull(who, paper.year?.toString()).joinToString(", ")
    }

    /** CSL-JSON, one item — the document that owns these notes. */
    fun cslItem(): JSONObject = JSONObject().put("id", paper.zoteroItemKey ?: paper.fileId)
        .put("type", "article-journal")
        .put("title", paper.title)
        .put("author", JSONArray(paper.authors.map { cslName(it) }))
        .apply {
            // CSL dates are nested arrays, so a year of 2020 becomes {"date-parts": [[2020]]}.
            paper.year?.let {
                put("issued", JSONObject().put("date-parts", JSONArray().put(JSONArray().put(it))))
            }
            paper.citationKey?.let { put("citation-key", it) }
            paper.doi?.let { put("DOI", it) }
            (paper.doi?.let { "https://doi.org/$it" } ?: paper.arxiv?.let { "https://arxiv.org/abs/$it" })
                ?.let { put("url", it) }
        }
        .putOpt("x-zotero-item-key", paper.zoteroItemKey)
        .putOpt("x-zotero-group-id", paper.zoteroGroupId)
        .putOpt("x-zotero-select-uri", zoteroSelectUri())
        .put("x-scholar-file-id", paper.fileId)

    fun bundle(): JSONObject {
        // The notes' itemId must match the id written by cslItem, so both use the Zotero item key
        // and fall back to the file id.
        val itemId = paper.zoteroItemKey ?: paper.fileId
        val notes = JSONArray(
            liveNotes.map { h ->
                JSONObject()
                    .put("id", h.id)
                    .put("itemId", itemId)
                    .put("kind", h.kind)
                    .put("page", h.pageIndex + 1)
                    .putOpt("pageLabel", labels.printed(h.pageIndex))
                    // No outline here, so the section path stays empty.
                    .put("sectionPath", JSONArray())
                    .putOpt("text", h.text)
                    .putOpt("comment", if (h.kind == "sticky_note") null else comment(h.id))
                    .put("color", colorHex(h.colorArgb))
                    .put("createdAt", h.createdAt ?: nowIso())
                    .putOpt("zoteroSelectURI", zoteroSelectUri())
                    .put("bradaniaURI", "bradania://annotation/${h.id}")
            },
        )
        // The bundle carries exactly one CSL item, for this paper, and every note points at it
        // through itemId.
        return JSONObject().put("schemaVersion", 1).put("exportedAt", nowIso())
            .put("source", "Desktop (${Build.MODEL})")
            .put("items", JSONArray().put(cslItem()))
            .put("notes", notes)
    }

    /** The Zotero select URI for the paper's item; null when the paper has no Zotero item key. */
    fun zoteroSelectUri(): String? = paper.zoteroItemKey
        ?.let { com.bradania.desktop.export.zoteroSelectUri(it, paper.zoteroGroupId) }

    /**
     * Render this document into Zotero note HTML via the shared bundle builder and renderer.
     * [structure] is optional.
     */
    fun zoteroNoteHtml(structure: NotesStructure? = null, now: Instant = Instant.now()): String {
        val bundle = NotesBundleBuilder.build(
            NotesBundleBuilder.Paper(
                fileId = paper.fileId, title = paper.title, authors = paper.authors, year = paper.year,
                doi = paper.doi, arxiv = paper.arxiv, zoteroItemKey = paper.zoteroItemKey,
                zoteroGroupId = paper.zoteroGroupId,
            ),
            // One builder entry per annotation id: a multi-rect highlight may be stored as one
            // row per rect, so group by id and send the combined rects. Each rect is
            // normalised so left/top hold the smaller edges.
            highlights.groupBy { it.id }.values.map { group ->
                val first = group.first()
                // Only the first row of each id supplies kind, text, comment, colour and date;
                // later rows of the same id add rects only.
                NotesBundleBuilder.Annotation(
                    id = first.id, kind = first.kind,
                    rects = group.flatMap { h ->
                        h.pageRects.map { rect ->
                            NotesStructure.Rect(
                                page = h.pageIndex + 1,
                                minX = minOf(rect.left, rect.right), minY = minOf(rect.top, rect.bottom),
                                maxX = maxOf(rect.left, rect.right), maxY = maxOf(rect.top, rect.bottom),
                            )
                        }
                    },
                    text = first.text, comment = if (first.kind == "sticky_note") null else comment(first.id),
                    colorArgb = first.colorArgb, createdAt = first.createdAt,
                )
            },
            structure, "Desktop (${Build.MODEL})", now,
        )
        // The bundle is built from a single paper, so its first item is that paper.
        return ZoteroNoteHtmlRenderer.render(bundle.items.first(), bundle)
    }

    /** Write both files into [dir]; returns them. Both names share [baseName]. */
    fun writeTo(dir: File): List<File> {
        // The directory is created first, since writeText fails when the parent directory is
        // missing. Existing files with the same names are overwritten.
        dir.mkdirs()
        val md = File(dir, "$baseName-notes.md").also { it.writeText(markdown()) }
        val json = File(dir, "$baseName-notes-bundle.json").also { it.writeText(bundle().toString(2)) }
        return listOf(md, json)
    }

    /**
     * Masking with 0xFFFFFF drops the alpha byte so the value always prints as six hex digits; for
     * example 0x80FF0000 gives "#ff0000".
     */
    private fun colorHex(argb: Int): String = "#%06x".format(argb and 0xFFFFFF)

    /** The reader note attached to a markup annotation (see [MarkupNotes]). */
    private fun comment(markupId: String): String? = markupNotes[markupId]?.readerNote

    /** Distinct notes ordered by page, then by descending top edge of their first rect. */
    private val liveNotes: List<StoredHighlight>
        get() = highlights
            .distinctBy { it.id }
            .sortedWith(compareBy({ it.pageIndex }, { -(it.pageRects.firstOrNull()?.top?.toInt() ?: 0) }))

    companion object {
        fun safeName(title: String): String {
            // Characters that are illegal in file names on common file systems, plus control
            // characters, become spaces; runs of whitespace then collapse to one space. Trailing
            // dots are removed, and the result is cut to 80 characters and trimmed again so the
            // cut cannot leave a trailing space.
            val cleaned = title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
                .replace(Regex("\\s+"), " ").trim().trimEnd('.').take(80).trim()
            // A title made only of removed characters falls back to "notes", so the export files
            // are never named "-notes.md".
            return cleaned.ifEmpty { "notes" }
        }

        /**
         * `"Family, Given"` -> `{family, given}` (split at the first comma; an empty family gives
         * `{literal}`); otherwise `"Given Family"` -> `{family, given}`; a single token -> `{literal}`.
         */
        fun cslName(raw: String): JSONObject {
            val trimmed = raw.trim()
            val comma = trimmed.indexOf(',')
            // Only the first comma splits the name, so "Smith, Jr., John" gives family "Smith" and
            // given "Jr., John".
            if (comma >= 0) {
                val family = trimmed.substring(0, comma).trim()
                val given = trimmed.substring(comma + 1).trim()
                // A leading comma, as in ", Ada", leaves no family name, so the whole string is
                // kept as a literal.
                return if (family.isEmpty()) JSONObject().put("literal", trimmed) else
                    JSONObject().put("family", family)
                        .apply { if (given.isNotEmpty()) put("given", given) }
            }
            // Splitting on single spaces can leave empty pieces where spaces repeat; filtering
            // them out means "Ada  Lovelace" gives given "Ada" and family "Lovelace".
            val pieces = trimmed.split(" ").filter { it.isNotEmpty() }
            // With no comma and fewer than two words there is no family/given split, so the name
            // is kept whole as a literal.
            if (pieces.size < 2) return JSONObject().put("literal", trimmed)
            return JSONObject().put("family", pieces.last())
                .put("given", pieces.dropLast(1).joinToString(" "))
        }
    }
}

/**
 * Build a Zotero-client deep link for an item: `groups/<ID>` for a group
 * library, `library` for the user's own.
 */
fun zoteroSelectUri(itemKey: String, groupId: String?): String =
    if (!groupId.isNullOrEmpty()) "zotero://select/groups/$groupId/items/$itemKey"
    else "zotero://select/library/items/$itemKey"
