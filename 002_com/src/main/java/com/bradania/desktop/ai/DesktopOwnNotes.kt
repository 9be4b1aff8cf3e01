package com.bradania.desktop.ai

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.reader.NotePassage
import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.reader.SendToNote
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperMetadata
import com.bradania.zotero.ai.OwnNote
import com.bradania.zotero.ai.OwnNotes
import com.bradania.zotero.library.AnnotationScope
import com.bradania.desktop.reader.NoteSource
import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

/**
 * The user's own notes gathered from this workspace through the shared
 * [OwnNotes.collect]: local highlights and Zotero annotations, together with
 * the open papers and remote documents needed to resolve and format them.
 */
class DesktopOwnNotes(
    val notes: List<OwnNote>,
    private val papers: Map<String, OpenPaper>,
    private val rows: Map<String, ZoteroClient.RemoteDocument>,
    private val filesDir: File,
) {
    /** A real workspace tab if one is open, else a closed-paper stub from what
     * we know — a highlight must still resolve to a paper even when its tab is
     * gone (or was never opened this session). */
    fun paper(note: OwnNote): OpenPaper {
        val row = rows[note.fileId]
        // Without an open tab, the stub expects the PDF at filesDir/<fileId>.pdf and falls back to
        // a `local:` document id.
        val open = papers[note.fileId] ?: OpenPaper(
            documentId = note.documentId ?: "local:${note.fileId}",
            title = note.paperTitle,
            file = File(filesDir, "${note.fileId}.pdf"),
            fileId = note.fileId,
            filehash = row?.filehash,
            groupId = note.groupId,
        )
        // A real tab's own metadata wins; a stub with no remote row has nothing to fill in, so it
        // stays bare.
        if (open.metadata != null || row == null) return open
        // Authors arrive as one "; "-joined string, so "Smith; ; Lee" gives ["Smith", "Lee"] once
        // blanks are dropped.
        val families = row.authors.split("; ").filter { it.isNotBlank() }
        return open.copy(metadata = PaperMetadata(
            authors = row.authorNames.ifEmpty { families },
            year = row.year, source = row.source, doi = row.doi, arxiv = row.arxiv,
        ))
    }

    /** One note formatted as a note block by the shared [SendToNote] formatter. */
    fun block(note: OwnNote): String = SendToNote.format(
        NotePassage(note.quote, listOf(note.page), note.note, source(note)),
        SendToNote.source(paper(note), PageLabels(emptyList()), listOf(note.page)),
        markdown = true,
    )

    /** The jump target a click navigates to: the cited page, carrying the
     * note's own id only when it is not a Zotero annotation. */
    fun target(note: OwnNote): ReaderTarget = ReaderTarget(
        page = note.page,
        mode = NoteSource.Mode.PDF,
        annotationId = note.id.takeIf { note.isFromZotero.not() },
        blockId = note.blockId,
        range = null,
        quote = note.quote,
        remoteAnnotationId = note.remoteAnnotationId,
    )

    companion object {
        fun collect(
            local: List<CrossPaperIndex.Note>,
            zotero: List<ZoteroAnnotationRow>,
            scope: AnnotationScope?,
            rows: Map<String, ZoteroClient.RemoteDocument>,
            filesDir: File,
        ): DesktopOwnNotes {
            // Filled only from local notes, so Zotero-only papers always resolve through the stub.
            val papers = HashMap<String, OpenPaper>()
            val mine = local.filter {
                // A null scope keeps every local note; a scope keeps only notes whose file or
                // document it contains.
                scope?.contains(it.paper.openPaper.fileId, it.paper.openPaper.documentId) != false
            }.map { note ->
                val p = note.paper.openPaper
                // Records each open paper by file id so paper() can return the live tab; a later
                // note for the same file overwrites with the same paper.
                papers[p.fileId] = p
                OwnNotes.Paper(p.fileId, p.documentId, p.groupId,
                    note.paper.title) to note.highlight
            }
            val theirs = zotero.map { row ->
                val doc = rows[row.fileId]
                // A Zotero row with no remote document still gets a paper, titled by its file id,
                // as is one whose title is blank.
                OwnNotes.Paper(row.fileId, doc?.id, doc?.groupId,
                    doc?.title?.ifBlank { row.fileId } ?: row.fileId) to row
            }
            // Merging and ordering of both lists is left to the shared OwnNotes.collect; this side
            // only keeps what paper() and block() need.
            return DesktopOwnNotes(OwnNotes.collect(mine, theirs), papers, rows, filesDir)
        }

        /** Provider key under which the Zotero annotation id goes in `remoteRefs`. */
        const val MANN = "mann"

        /**
         * The [NoteSource] for one own note: its document (or a `local:` id),
         * page and file, and the Zotero annotation id, if any, under [MANN].
         */
        fun source(note: OwnNote): NoteSource = NoteSource(
            documentId = note.documentId?.takeIf { it.isNotEmpty() } ?: "local:${note.fileId}",
            page = note.page,
            fileId = note.fileId,
            groupId = note.groupId?.takeIf { it.isNotEmpty() },
            mode = NoteSource.Mode.PDF,
            annotationId = note.id.takeIf { note.isFromZotero.not() },
            blockId = note.blockId,
            extra = note.remoteAnnotationId?.takeIf { it.isNotEmpty() }?.let { mapOf(MANN to it) }
                ?: emptyMap(),
        )
    }
}
