package com.bradania.desktop.ai

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.reader.NotePassage
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.reader.ReaderTarget
import com.bradania.desktop.reader.SendToNote
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperMetadata
import com.bradania.mendeley.ai.OwnNote
import com.bradania.mendeley.ai.OwnNotes
import com.bradania.mendeley.library.AnnotationScope
import com.bradania.mendeley.mendeley.MendeleyAnnotationRow
import com.bradania.mendeley.mendeley.MendeleyClient
import java.io.File

/** Desktop view of the notes gathered by [OwnNotes.collect]. */
class DesktopOwnNotes(
    val notes: List<OwnNote>,
    private val papers: Map<String, OpenPaper>,
    private val rows: Map<String, MendeleyClient.RemoteDocument>,
    private val filesDir: File,
) {
    /** The open paper a note belongs to. Without a known open paper one is built from the
     *  note itself; missing metadata is filled in from its Mendeley document. */
    fun paper(note: OwnNote): OpenPaper {
        // Only notes with a document id can be matched to a Mendeley document row.
        val row = note.documentId?.let { rows[it] }
        // A missing paper falls back to a reconstructed one whose path is "<fileId>.pdf" under
        // filesDir and whose documentId is "local:<fileId>" when the note has none; the file may
        // not exist there.
        val paper = papers[note.fileId] ?: OpenPaper(
            documentId = note.documentId ?: "local:${note.fileId}",
            title = note.paperTitle,
            file = File(filesDir, "${note.fileId}.pdf"),
            fileId = note.fileId,
            filehash = note.filehash,
            groupId = note.groupId,
        )
        // Metadata already present is kept as is, so a paper known from the Reader is never
        // overwritten with Mendeley values; no matching document row also leaves the paper
        // unchanged.
        if (paper.metadata != null || row == null) return paper
        // Surnames come from the comma-separated author string; full names are preferred
        // when the document has them.
        val surnames = row.authors.split(", ").filter { it.isNotBlank() }
        // A new copy is returned; the OpenPaper held in papers keeps its null metadata, so each
        // call rebuilds the metadata.
        return paper.copy(
            metadata = PaperMetadata(
                authors = row.authorNames.ifEmpty { surnames },
                year = row.year,
                source = row.source,
                doi = row.doi,
                arxiv = row.arxiv,
            ),
        )
    }

    /** The block appended to a chat, the same for every origin of a note. It is assembled
     *  by [SendToNote.format] like the Reader's own "send to note". */
    fun block(note: OwnNote): String =
        SendToNote.format(
            passage = NotePassage(
                quote = note.quote,
                pages = listOf(note.page),
                comment = note.note,
                source = source(note),
            ),
            source = SendToNote.source(paper(note), PageLabels(emptyList()), listOf(note.page)),
            markdown = true,
        )

    /** What opens the Reader page. For a note from Mendeley there is no local note id; the
     *  remote annotation id is passed instead. */
    internal fun target(note: OwnNote): ReaderTarget =
        ReaderTarget(
            page = note.page,
            mode = NoteSource.Mode.PDF,
            annotationId = if (note.isFromMendeley) null else note.id,
            blockId = note.blockId,
            range = null,
            quote = note.quote,
            remoteAnnotationId = note.remoteAnnotationId,
        )

    /**
     * source and block both derive the note's reference from the same OwnNote fields, so a chat
     * block and a Reader target point at the same page and note.
     */
    companion object {
        /** Key under which a note's remote annotation id is kept in its source references. */
        const val MANN = "mann"

        /** The source reference of a note; empty ids count as absent. */
        fun source(note: OwnNote): NoteSource =
            NoteSource(
                documentId = note.documentId?.takeIf { it.isNotEmpty() } ?: "local:${note.fileId}",
                page = note.page,
                fileId = note.fileId.takeIf { it.isNotEmpty() },
                filehash = note.filehash?.takeIf { it.isNotEmpty() },
                groupId = note.groupId?.takeIf { it.isNotEmpty() },
                mode = NoteSource.Mode.PDF,
                annotationId = if (note.isFromMendeley) null else note.id,
                blockId = note.blockId,
                extra = note.remoteAnnotationId
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { mapOf(MANN to it) }
                    .orEmpty(),
            )

        /** Combines local notes within [scope] and Mendeley annotations into one view. The
         *  open paper of every local note is kept for [paper]. */
        fun collect(
            local: List<CrossPaperIndex.Note>,
            mendeley: List<MendeleyAnnotationRow>,
            scope: AnnotationScope?,
            rows: Map<String, MendeleyClient.RemoteDocument>,
            downloaded: List<OpenPaper>,
            groupId: String?,
            filesDir: File,
        ): DesktopOwnNotes {
            // Keyed by fileId; two local notes on the same file store the same open paper, the
            // later one winning.
            val papers = HashMap<String, OpenPaper>()
            // Notes outside scope are dropped before their papers are recorded, so paper()
            // rebuilds a fallback for them only if they arrive by another route.
            val mine = local
                .filter { scope == null || scope.contains(it.paper.openPaper.fileId, it.paper.openPaper.documentId) }
                .map { note ->
                    papers[note.paper.openPaper.fileId] = note.paper.openPaper
                    // Each local note is paired with its highlight so both origins reach
                    // OwnNotes.collect in the same Paper-to-annotation form.
                    OwnNotes.Paper(
                        fileId = note.paper.openPaper.fileId,
                        documentId = note.paper.openPaper.documentId,
                        groupId = note.paper.openPaper.groupId,
                        filehash = note.paper.openPaper.filehash,
                        title = note.paper.title,
                    ) to note.highlight
                }
            // Several downloads of one document are grouped under its id; only the first is used
            // below.
            val opened = downloaded.groupBy { it.documentId }
            // Annotations are linked to a downloaded copy of their document when there is one;
            // the title falls back to the document id.
            val theirs = mendeley.map { annotation ->
                val paper = opened[annotation.documentId]?.firstOrNull()
                // Without a row the title becomes the raw document id, for example "abc123" when
                // the document is not in rows.
                val row = rows[annotation.documentId]
                // An annotation with no downloaded copy gets an empty fileId, which source()
                // treats as absent.
                OwnNotes.Paper(
                    fileId = paper?.fileId ?: "",
                    documentId = annotation.documentId,
                    groupId = groupId,
                    filehash = paper?.filehash,
                    title = row?.title?.takeIf { it.isNotBlank() } ?: annotation.documentId,
                ) to annotation
            }
            // The final merge and ordering of both lists is left to OwnNotes.collect.
            return DesktopOwnNotes(OwnNotes.collect(mine, theirs), papers, rows, filesDir)
        }
    }
}
