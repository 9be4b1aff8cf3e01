package com.bradania.desktop.export

import com.bradania.desktop.cite.BibTeX
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.BackgroundWork
import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.reader.PaperSession
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.archive.ArchiveFile
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.ink.parsePageStrokes
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.ui.AppPrefs
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Export and import for one open paper: the annotated PDF, the notes, the figures, the
 * portable archive and the paper's citation entries. Every operation works from the
 * [annotations]/[ink] models and the PDF on disk.
 *
 * The annotated PDF is named `{name}-annotated.pdf`, the portable archive `{name}-archive.json`.
 */
class PaperExport(
    val paper: OpenPaper,
    internal val annotations: AnnotationDocModel,
    internal val ink: InkDocModel,
    /**
     * The live reading session, when there is one. When present, archive imports run as
     * maintenance through it so they reach the open document.
     */
    private val session: PaperSession? = null,
) {
    /**
     * Takes the paper, both models and the session from one reader state, so they all refer to the
     * same document.
     */
    constructor(state: ReaderState) : this(state.paper, state.annotations, state.ink, state.session)

    /** The notes export for this paper's highlights. */
    val notes: NotesExport get() = NotesExport(annotations.highlights, NotesExport.Paper.of(paper))

    /** [notes] with the PDF's printed page labels resolved. */
    suspend fun citedNotes(): NotesExport =
        NotesExport(annotations.highlights, NotesExport.Paper.of(paper), PageLabels.of(paper.file))

    /** The export base name — the paper title, made safe for a file name. */
    val baseName: String get() = NotesExport.safeName(paper.title)

    /** `{name}-annotated.pdf` — the annotated PDF. */
    val annotatedPdfName: String get() = "$baseName-annotated.pdf"

    /** `{name}-archive.json` — the portable archive. */
    val archiveName: String get() = "$baseName-archive.json"

    /** True once the annotation model has loaded its document. */
    val annotationsReady: Boolean get() = annotations.doc != null

    /** Only a Mendeley paper has a document to send notes to. */
    val canSendNotes: Boolean get() = !paper.isLocal

    /**
     * Writes this paper's pages with its highlights and ink strokes to [target]. Ink that
     * cannot be parsed is left out.
     */
    suspend fun writeAnnotatedPdf(target: File): File {
        // Ink that fails to parse becomes no strokes, so the PDF is still written with its
        // highlights.
        val pageStrokes = ink.doc?.let { runCatching { parsePageStrokes(it) }.getOrNull() } ?: emptyMap()
        AnnotatedPdf.write(paper.file, target, annotations.highlights, pageStrokes)
        return target
    }

    /**
     * Every table and figure as numbered PNGs in [dir], extracted from the open PDF on the
     * shared [BackgroundWork.context].
     */
    suspend fun writeFigures(dir: File, document: OpenPdfDocument, dpi: Int = AppPrefs.figureDpi): FigureTableExtractor.Result =
        withContext(BackgroundWork.context) { FigureTableExtractor.writeAll(document, paper, dir, dpi) }

    /** Writes the cited notes into [dir]. Returns the files written. */
    suspend fun writeNotes(dir: File): List<File> {
        val notes = citedNotes()
        // The Markdown notes and the CSL bundle, written by the notes export itself.
        return withContext(Dispatchers.IO) { notes.writeTo(dir) }
    }

    /**
     * The portable archive bytes — the annotation sidecar, the ink, and the paper's identity
     * in the metadata. Null while the annotation document isn't loaded.
     */
    fun archiveBytes(): ByteArray? {
        val sidecar = annotations.doc ?: return null
        // The Mendeley identity is written only for a Mendeley paper. The filehash is written only
        // when there is one.
        val meta = JSONObject().put("title", paper.title).apply {
            if (!paper.isLocal) {
                put("mendeleyDocumentId", paper.documentId)
                paper.filehash?.let { put("mendeleyFilehash", it) }
            }
        }.toString().toByteArray(Charsets.UTF_8)
        // A paper without ink contributes an empty ink section rather than being refused.
        return BradaniaCore.archiveMake(sidecar, meta, ink.doc ?: ByteArray(0))
    }

    /** Writes the archive to [target]; null when there is nothing to export. */
    suspend fun writeArchive(target: File): File? {
        // The archive is built off the main thread. When it is null, nothing is written, so no
        // empty file is left at the target.
        val bytes = withContext(Dispatchers.Default) { archiveBytes() } ?: return null
        withContext(Dispatchers.IO) { target.writeBytes(bytes) }
        return target
    }

    /**
     * Writes the annotated PDF, the notes and the portable archive into [dir].
     * Returns every file written.
     */
    suspend fun writePackage(dir: File): List<File> {
        // The directory is created before any file is written into it. An existing directory is
        // left as it is.
        withContext(Dispatchers.IO) { dir.mkdirs() }
        // The annotated PDF is written first. If it throws, no notes or archive are written.
        val written = mutableListOf(writeAnnotatedPdf(File(dir, annotatedPdfName)))
        val notes = citedNotes()
        withContext(Dispatchers.IO) {
            val notesFile = File(dir, "$baseName-notes.html")
            notesFile.writeText(notes.notesHtml())
            written.add(notesFile)
        }
        // The archive is left out of the returned list while the annotation document isn't loaded.
        writeArchive(File(dir, archiveName))?.let(written::add)
        return written
    }

    /**
     * This paper's BibTeX entry. With [ask] (by default, when the user has unlocked it) the
     * bibliography is fetched; otherwise only the cache is consulted. [Cited.complete] tells
     * whether the bibliography is available; a local PDF is always complete.
     */
    suspend fun bibTeX(ask: Boolean = BillingStore.entitlements.isUnlocked): Cited {
        // A local paper counts as complete without fetching or consulting the bibliography. The
        // entry is built whether or not the fetch succeeded.
        val complete = paper.isLocal ||
            if (ask) PaperBibliography.ensure(paper) else PaperBibliography.cached(paper) != null
        return Cited(BibTeX.entryFor(paper), complete)
    }

    /**
     * This paper's citation key. The bibliography is fetched or looked up in the cache just
     * like [bibTeX], and [Cited.complete] means the same.
     */
    suspend fun citationKey(ask: Boolean = BillingStore.entitlements.isUnlocked): Cited {
        // Same completeness rule as in bibTeX. The key is produced even when the bibliography is
        // unavailable.
        val complete = paper.isLocal ||
            if (ask) PaperBibliography.ensure(paper) else PaperBibliography.cached(paper) != null
        return Cited(CitationKeys.cite(paper), complete)
    }

    /**
     * Decodes an archive's header without applying it — null when the [bytes] are not a
     * readable archive. `matchesThisDocument` is true when the archive's Mendeley filehash or
     * document id match this paper, or its file id is this paper's sidecar id.
     */
    fun previewArchive(bytes: ByteArray): ArchivePreview? = runCatching {
        val header = ArchiveFile.header(bytes)
        // A local paper's document id and filehash are never compared. It can only match through
        // its sidecar file id.
        val matches = (!paper.isLocal && (
            (header.filehash != null && header.filehash == paper.filehash) ||
                header.documentId == paper.documentId
            )) || (header.fileId.isNotEmpty() && header.fileId == sidecarFileId)
        ArchivePreview(bytes, header.title, header.annotationCount, header.hasInk, matches)
    }.getOrNull()

    /** The PDF's file name without `.pdf`, which identifies its sidecar. */
    internal val sidecarFileId: String get() = paper.file.name.removeSuffix(".pdf")

    /**
     * Applies a previewed archive: its sidecar replaces the annotation document and its ink is
     * merged into this paper's ink. Both run as maintenance through [session] when there is one.
     * Throws `IOException` when the annotations aren't loaded or the archive is unreadable.
     */
    suspend fun applyArchive(preview: ArchivePreview): ApplyResult {
        var applied = 0
        var merged = false
        // An archive with no annotations skips the sidecar step entirely. It then succeeds even
        // while the annotation document is not loaded.
        if (preview.annotationCount > 0) {
            if (annotations.doc == null) throw IOException("annotations not loaded")
            // Only a Mendeley paper with a filehash binds the imported sidecar to it.
            val bindToMendeley = !paper.isLocal && paper.filehash != null
            var replaced = false
            val apply: suspend (AnnotationDocModel) -> Unit = { model ->
                replaced = runCatching {
                    check(model.applyArchive(preview.bytes, bindToMendeley))
                }.isSuccess
            }
            if (session != null) {
                session.maintain(apply)
            } else {
                // Without a session, the import runs directly on this export's own annotation
                // model.
                withContext(Dispatchers.Default) { apply(annotations) }
            }
            // A failure recorded during the replace becomes an IOException only after maintenance
            // has returned. By then the annotation document has been left as it was.
            if (!replaced) throw IOException("not a readable archive")
            applied = preview.annotationCount
        }
        // Ink is merged after the sidecar replace. A sidecar failure therefore throws before any
        // ink is touched.
        if (preview.hasInk) {
            val mergeIn: suspend (InkDocModel) -> Unit = { model ->
                model.importMerged(preview.bytes)
            }
            if (session != null) {
                session.maintainInk(mergeIn)
            } else {
                withContext(Dispatchers.Default) { mergeIn(ink) }
            }
            // Set once the merge call returns without throwing.
            merged = true
        }
        return ApplyResult(applied, merged)
    }

    /** What [applyArchive] imported, for the caller's toast. */
    class ApplyResult(val annotations: Int, val inkMerged: Boolean)

    /** Sends the cited notes to this paper's Mendeley document through [client]. */
    suspend fun sendNotesToMendeley(client: MendeleyClient = MendeleyClient(DesktopPlatform.context, AccountStore.activeId)) {
        /**
         * Throws IllegalStateException for a local paper before any request is made.
         */
        check(canSendNotes) { "a local PDF has no Mendeley document" }
        client.sendNotes(paper.documentId, citedNotes().notesHtml())
    }

    /** What an archive preview reveals before the import sheet confirms. */
    class ArchivePreview(
        val bytes: ByteArray,
        val title: String,
        val annotationCount: Int,
        val hasInk: Boolean,
        val matchesThisDocument: Boolean,
    )

    /**
     * A citation text for this paper, with [complete] telling whether the paper's
     * bibliography was available when it was made.
     */
    class Cited(val text: String, val complete: Boolean)
}
