/*
 * Writes per-paper archive files for the whole library and matches incoming archives back to
 * library papers. exportAll keeps the papers that have a saved annotation or ink sidecar and gives
 * each a unique stem. It then loads fresh models from disk and has PaperExport write one archive
 * per paper, counting failures instead of stopping. On import, paperFor matches an archive's
 * header to a paper. stageImport acquires that paper's session, waits for it to load and builds a
 * preview, keeping the session acquired only when it returns Staged.
 */
package com.bradania.desktop.export

import com.bradania.desktop.reader.PaperSession
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.mendeley.archive.ArchiveFile
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkSidecarStore
import java.io.File

/**
 * Whole-library archive: one file per annotated paper into a chosen folder, built on
 * [PaperExport]'s per-paper archive. This only chooses *which* papers, names them without
 * collisions, and writes them.
 */
object DataArchive {

    /**
     * written lists only the files actually produced, and failed is the chosen count minus that,
     * so written.size plus failed equals the number of annotated papers.
     */
    class Exported(val dir: File, val written: List<File>, val failed: Int)

    /**
     * Papers worth archiving — those carrying any annotation or ink sidecar. Papers without one
     * are skipped.
     */
    fun annotated(papers: List<OpenPaper>): List<OpenPaper> = papers.filter {
        /**
         * Only sidecar files present on disk count, so annotations that exist only in an unsaved
         * session do not make a paper eligible.
         */
        AnnotationSidecarStore.sidecarFor(it.file).isFile || InkSidecarStore.sidecarFor(it.file).isFile
    }

    /**
     * Exports each annotated paper to `<dir>/<stem>-archive.json`. It reads every paper's saved
     * sidecars itself, so open editing sessions are not involved. Papers whose export throws are
     * counted in [Exported.failed].
     */
    suspend fun exportAll(dir: File, papers: List<OpenPaper>): Exported {
        val chosen = annotated(papers)
        val names = uniqueStems(chosen)
        // Zip relies on uniqueStems returning exactly one stem per chosen paper, in the same
        // order.
        val written = chosen.zip(names).mapNotNull { (entry, stem) ->
            runCatching {
                // Each paper gets fresh models loaded from its saved sidecars, so unsaved edits in
                // an open session are not exported.
                val annotations = AnnotationDocModel(AnnotationSidecarStore(entry.file)).apply { load() }
                val ink = InkDocModel(InkSidecarStore(entry.file)).apply { load() }
                val export = PaperExport(entry, annotations, ink)
                // The file returned here becomes the written entry; a null return or a throw both
                // end as null and are counted in failed.
                export.writeArchive(File(dir, "$stem-archive.json"))
            }.getOrNull()
        }
        // mapNotNull drops each paper whose runCatching failed, so the difference is the failure
        // count; with three chosen and two written, failed is 1.
        return Exported(dir = dir, written = written, failed = chosen.size - written.size)
    }

    // ── round-trip import ─────────────────────────────────────────────────────

    /** Where an incoming archive's import stands. */
    sealed interface ImportStage {
        /** The bytes are not an archive. */
        data object NotAnArchive : ImportStage

        /** No paper in the library claims this archive — filehash, then document_id, then file name. */
        data object PaperNotHere : ImportStage

        /**
         * The paper is resolved and its session loaded; [preview] is ready to apply. The caller
         * owns [session] and must release it.
         */
        class Staged(
            val preview: PaperExport.ArchivePreview,
            val export: PaperExport,
            val session: PaperSession,
        ) : ImportStage
    }

    /**
     * Resolves the paper an archive belongs to: among non-local papers by filehash, then by
     * `document_id`; otherwise among all papers by the file name without its `.pdf` suffix.
     */
    fun paperFor(bytes: ByteArray, papers: List<OpenPaper>): OpenPaper? {
        // A header that fails to parse matches no paper.
        val header = runCatching { ArchiveFile.header(bytes) }.getOrNull() ?: return null
        // Filehash and document_id matches are tried only among non-local papers; a local paper
        // can match only by file name.
        val remote = papers.filterNot { it.isLocal }
        // Both sides must be non-null to match; otherwise two papers lacking a filehash would
        // compare equal.
        return remote.firstOrNull { header.filehash != null && header.filehash == it.filehash }
            ?: remote.firstOrNull { header.documentId != null && header.documentId == it.documentId }
            ?: papers.firstOrNull { header.fileId.isNotEmpty() && header.fileId == it.file.name.removeSuffix(".pdf") }
    }

    /**
     * Resolves and stages an import: finds the paper, waits for its session to load, and builds
     * the [PaperExport.ArchivePreview]. On success the session is left acquired; otherwise it is
     * released.
     *
     * [awaitLoaded] defaults to [PaperSession.awaitLoaded].
     */
    suspend fun stageImport(
        bytes: ByteArray,
        papers: List<OpenPaper>,
        awaitLoaded: suspend (PaperSession) -> Unit = { it.awaitLoaded() },
    ): ImportStage {
        // paperFor returns null both for bytes that are not an archive and for an unmatched
        // archive, so the header is parsed again to tell NotAnArchive from PaperNotHere.
        val paper = paperFor(bytes, papers)
            ?: return if (runCatching { ArchiveFile.header(bytes) }.isSuccess) {
                ImportStage.PaperNotHere
            } else {
                ImportStage.NotAnArchive
            }

        // The session is acquired before the try, so the finally runs only once a session exists
        // to release.
        val session = PaperSessions.acquire(paper)
        var staged = false
        try {
            awaitLoaded(session)
            val export = PaperExport(paper, session.annotations, session.ink, session = session)
            // A null preview is reported as NotAnArchive, and the finally releases the session,
            // since staged is still false.
            val preview = export.previewArchive(bytes) ?: return ImportStage.NotAnArchive
            // Set just before the return so the finally block keeps the session for the caller.
            staged = true
            return ImportStage.Staged(preview, export, session)
        } finally {
            // Release only when staging did not finish: every early return, including the null
            // preview, and every throw from awaitLoaded or the preview drops the session, while a
            // Staged result hands it to the caller still acquired.
            if (!staged) PaperSessions.release(session)
        }
    }
}
