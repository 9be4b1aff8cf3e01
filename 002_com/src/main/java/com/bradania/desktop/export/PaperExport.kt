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
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.archive.ArchiveFile
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.export.NotesStructure
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.parsePageStrokes
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Exports and imports one paper's annotations, ink and notes: the annotated
 * PDF, the notes, the archive, citations and the Zotero note.
 */
class PaperExport(
    val paper: OpenPaper,
    internal val annotations: AnnotationDocModel,
    internal val ink: InkDocModel,
    /** Reading envelope used to structure the Zotero note; may return null. */
    private val readingEnvelope: () -> String? = { null },
    /** Live reader session; when present, archive changes are applied through it. */
    private val session: PaperSession? = null,
) {

    /** Builds an export from the reader's current state. */
    constructor(state: ReaderState) : this(
        paper = state.paper,
        annotations = state.annotations,
        ink = state.ink,
        readingEnvelope = { state.readingEnvelope },
        session = state.session,
    )

    /** The notes for this paper's highlights, without page labels. */
    val notes: NotesExport
        get() = NotesExport(annotations.highlights, NotesExport.Paper.of(paper))

    /**
     * The same notes with the page labels read from this paper's file.
     * Suspends because the labels are read from the file.
     */
    suspend fun citedNotes(): NotesExport =
        NotesExport(annotations.highlights, NotesExport.Paper.of(paper), PageLabels.of(paper.file))

    /** File-name stem derived from the paper's title. */
    val baseName: String get() = NotesExport.safeName(paper.title)

    /** File names used by the writers below. */
    val annotatedPdfName: String get() = "$baseName-annotated.pdf"
    // Both names share the title stem, so a package directory holds one file of each kind per
    // paper.
    val archiveName: String get() = "$baseName-archive.json"

    /** Whether each export can run. */
    val annotationsReady: Boolean get() = annotations.doc != null
    // Only papers backed by a Zotero item can receive a note.
    val canSendNotes: Boolean get() = !paper.isLocal

    /** The paper's file name without its .pdf suffix. */
    private val sidecarFileId: String get() = paper.file.name.removeSuffix(".pdf")

    /**
     * Writes a copy of the PDF with the highlights and the ink strokes to
     * [target]. Ink that cannot be parsed is left out.
     */
    suspend fun writeAnnotatedPdf(target: File): File {
        // A failed parse gives the same result as no ink, so the PDF is still written with the
        // highlights alone.
        val strokes = ink.doc?.let { runCatching { parsePageStrokes(it) }.getOrNull() }
            ?: emptyMap()
        AnnotatedPdf.write(paper.file, target, annotations.highlights, strokes)
        return target
    }

    /** Extracts the figures and tables into [dir] at [dpi] on the background context. */
    suspend fun writeFigures(
        dir: File,
        document: OpenPdfDocument,
        dpi: Int = AppPrefs.figureDpi,
    ): FigureTableExtractor.Result = withContext(BackgroundWork.context) {
        FigureTableExtractor.writeAll(document, paper, dir, dpi)
    }

    /** Writes the cited notes into [dir]. */
    suspend fun writeNotes(dir: File): List<File> {
        // Page labels are read before switching to the I/O context, since citedNotes suspends on
        // its own.
        val notes = citedNotes()
        return withContext(Dispatchers.IO) {
            notes.writeTo(dir)
        }
    }

    /**
     * The archive: the annotation doc, the paper's metadata and the ink (empty
     * when there is none). Returns null when the annotations are not loaded.
     */
    fun archiveBytes(): ByteArray? {
        val doc = annotations.doc ?: return null
        val meta = JSONObject().put("title", paper.title)
        if (!paper.isLocal) {
            meta.put("zoteroItemKey", paper.documentId)
            // The Zotero file hash is recorded only when known and non-empty.
            paper.filehash?.takeIf { it.isNotEmpty() }?.let { meta.put("zoteroFilehash", it) }
        }
        // Missing ink is passed as an empty byte array; the archive carries ink only when it has strokes.
        return BradaniaCore.archiveMake(
            doc, meta.toString().toByteArray(Charsets.UTF_8), ink.doc ?: ByteArray(0),
        )
    }

    /** Writes the archive to [target]; null when there is nothing to archive. */
    suspend fun writeArchive(target: File): File? {
        // Building the archive is CPU work and writing is I/O, so each runs on its own dispatcher;
        // a null from archiveBytes skips the write and leaves target untouched.
        val bytes = withContext(Dispatchers.Default) { archiveBytes() } ?: return null
        withContext(Dispatchers.IO) { target.outputStream().use { it.write(bytes) } }
        return target
    }

    /**
     * Writes the annotated PDF, the notes and the archive into [dir] and
     * returns the files written.
     */
    suspend fun writePackage(dir: File): List<File> = withContext(Dispatchers.IO) {
        // The directory must exist before any writer below opens a file in it; the result of
        // mkdirs is ignored, so an existing directory is fine.
        dir.mkdirs()
    }.let {
        val written = mutableListOf<File>()
        written += writeAnnotatedPdf(File(dir, annotatedPdfName))
        val notes = citedNotes()
        withContext(Dispatchers.IO) {
            // Notes are written only when there are highlights, so a package for an unannotated
            // paper holds just the PDF and the archive; the labels were read above either way.
            if (annotations.highlights.isNotEmpty()) notes.writeTo(dir).forEach { written += it }
        }
        writeArchive(File(dir, archiveName))?.let(written::add)
        written
    }

    /** A citation and whether it was built from complete bibliography data.
     *  For local papers it is always complete. */
    class Cited(val text: String, val complete: Boolean)

    /**
     * The BibTeX entry for the paper. With [ask], missing bibliography data is
     * fetched; otherwise only cached data counts as complete.
     */
    suspend fun bibTeX(
        ask: Boolean = BillingStore.entitlements.isUnlocked,
    ): Cited {
        /**
         * Local papers need no bibliography data; a remote paper counts as complete after a fetch
         * only when ask is set, else only when cached data exists.
         */
        val ready = if (paper.isLocal) true
        else if (ask) PaperBibliography.ensure(paper)
        else PaperBibliography.cached(paper) != null
        return Cited(BibTeX.entryFor(paper), ready)
    }

    /** The citation key for the paper; [ask] works as in [bibTeX]. */
    suspend fun citationKey(
        ask: Boolean = BillingStore.entitlements.isUnlocked,
    ): Cited {
        val ready = if (paper.isLocal) true
        else if (ask) PaperBibliography.ensure(paper)
        else PaperBibliography.cached(paper) != null
        return Cited(CitationKeys.cite(paper), ready)
    }

    /**
     * Reads an archive without changing anything, so the caller can ask the user
     * before overwriting. Returns null if the bytes are not a Bradania archive.
     */
    fun previewArchive(bytes: ByteArray): ArchivePreview? = runCatching {
        val header = ArchiveFile.header(bytes)
        val matches = when {
            // A Zotero paper matches by filehash first, then by the item key;
            // any paper also matches by its file id.
            !paper.isLocal &&
                ((header.filehash != null && header.filehash == paper.filehash) ||
                    header.documentId == paper.documentId) -> true
            // An empty file id never matches, so an archive without one can only match through the
            // Zotero checks above.
            header.fileId.isNotEmpty() && header.fileId == sidecarFileId -> true
            else -> false
        }
        ArchivePreview(bytes, header.title, header.annotationCount, header.hasInk, matches)
    }.getOrNull()

    /**
     * Applies a previously previewed archive: replaces the annotation layer with
     * the archive's and, when present, merges the archive's ink.
     */
    suspend fun applyArchive(preview: ArchivePreview): ApplyResult {
        var annotationsApplied = 0
        if (preview.annotationCount > 0) {
            // Checked before touching the model so an archive with annotations fails loudly
            // instead of being silently skipped when no doc is loaded.
            if (annotations.doc == null) throw IOException("annotations not loaded")
            // Only a remote paper binds the applied layer to its Zotero item.
            val bindToZotero = !paper.isLocal
            var replaced = false
            val apply: suspend (AnnotationDocModel) -> Unit = { model ->
                replaced = model.applyArchive(preview.bytes, bindToZotero)
            }
            // With a live session the change goes through it; otherwise it is
            // applied directly off the main thread.
            if (session != null) session.maintain(apply)
            else withContext(Dispatchers.Default) { apply(annotations) }
            // The flag is set inside the lambda, which runs either through the session or
            // directly; reading it only after both paths keeps one check for both.
            if (!replaced) throw IOException("not a readable archive")
            annotationsApplied = preview.annotationCount
        }
        // Ink is merged independently of the annotation step, so an archive with only ink still
        // applies.
        if (preview.hasInk) {
            val mergeIn: suspend (InkDocModel) -> Unit = { model ->
                // The archive's ink part merges into the paper's ink.
                model.mergeIn(ArchiveFile.inkBytes(preview.bytes))
            }
            if (session != null) session.maintainInk(mergeIn)
            else withContext(Dispatchers.Default) { mergeIn(ink) }
        }
        return ApplyResult(
            annotations = annotationsApplied,
            inkMerged = preview.hasInk,
        )
    }

    // annotations is the previewed count, or 0 when the archive had none.
    class ApplyResult(val annotations: Int, val inkMerged: Boolean)

    /** An archive read for preview, with enough detail to describe it before applying. */
    class ArchivePreview(
        val bytes: ByteArray,
        val title: String,
        val annotationCount: Int,
        val hasInk: Boolean,
        /** True when the archive belongs to this paper. */
        val matchesThisDocument: Boolean,
    )

    /**
     * Sends the paper's notes to Zotero as a note. A note whose key is
     * remembered for this paper is updated in place; if Zotero no longer has
     * it, the key is dropped and a new note is created, whose key is then
     * remembered in the account's notes preferences.
     */
    suspend fun sendNotesToZotero(client: ZoteroClient = ZoteroClient(DesktopPlatform.context, AccountStore.activeId)) {
        check(canSendNotes) { "a local PDF has no Zotero item" }
        // The reading envelope, when present and parseable, structures the note.
        val structure = readingEnvelope()?.let { runCatching { NotesStructure.fromEnvelope(it) }.getOrNull() }
        val html = notes.zoteroNoteHtml(structure)
        val notesPrefs = AccountStore.notesKeys(DesktopPlatform.context, client.userId)
        // A remembered note is updated; a missing one falls through to a new note.
        notesPrefs.getString(paper.documentId, null)?.let { ack ->
            try {
                client.updateNote(ack, html, paper.groupId)
                // A successful update ends here, so no second note is created and the remembered
                // key stays as it is.
                return
            } catch (e: ZoteroNotFoundException) {
                // Only a not-found error drops the key and falls through to creating a new note;
                // any other failure propagates and keeps the key.
                notesPrefs.edit().remove(paper.documentId).apply()
            }
        }
        // The document is the parent only when it differs from the file's own id.
        val parent = paper.documentId.takeIf { it != paper.fileId }
        /**
         * Zotero returns the new note's key, which is stored below so the next send updates this
         * note.
         */
        val key = client.createNote(html, parent, paper.groupId)
        // Remember the new note's key for this paper.
        notesPrefs.edit().putString(paper.documentId, key).apply()
    }
}
