package com.bradania.desktop.handoff

import android.content.Context
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.workspace.LocalPapers
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.mendeley.archive.ArchiveFile
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.handoff.StudentHandoffBuilder
import com.bradania.zotero.handoff.StudentHandoffCenter
import com.bradania.zotero.handoff.StudentHandoffImporter
import com.bradania.zotero.handoff.StudentHandoffJSON
import com.bradania.zotero.handoff.StudentHandoffLayout
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wires the shared [StudentHandoffCenter] to this desktop: where the handoff
 * container lives, writing the mirror in the write edition, and landing received
 * `.rectolyread` files in the read edition. Those are [containerRoot], [mirror]
 * and [receiveFile].
 */
object StudentHandoffDesktop {

    private const val TAG = "BradaniaHandoff"

    internal val context: Context get() = DesktopPlatform.context

    /**
     * The read edition only. Null on every other edition.
     */
    val center: StudentHandoffCenter? by lazy {
        // The center is built once on first access. If the edition changes later in the process,
        // the value is not re-evaluated.
        if (!BradaniaEdition.current.readsStudentHandoff) null else StudentHandoffCenter(
            prefs = context.getSharedPreferences("handoff", 0),
            bundleId = StudentHandoffLayout.ZOTERO_ID,
            containerRoot = ::containerRoot,
            landing = { DesktopLanding(context) },
            labels = ::labels,
            workDir = { File(context.cacheDir, "handoff-work").also { it.mkdirs() } },
        )
    }

    /** Serializes mirror writes. */
    private val mirroring = Mutex()

    /**
     * The handoff container directory. The write edition uses the one under its own
     * data dir; the read edition uses the one under the read edition's default data
     * dir, if that data dir exists. Null when this edition takes no part.
     *
     * `bradania.handoffDir` is a dev override: it names the container directory itself.
     */
    fun containerRoot(): File? {
        // The override wins over every edition check, so even an edition that takes no part in
        // handoff gets a container root when it is set.
        System.getProperty("bradania.handoffDir")?.let { return File(it) }
        val edition = BradaniaEdition.current
        if (edition.writesStudentHandoff) return File(DesktopPlatform.dataDir, "handoff")
        if (!edition.readsStudentHandoff) return null
        val read = DesktopPlatform.defaultDataDir(
            DesktopPlatform.os, File(System.getProperty("user.home")), BradaniaEdition.READ,
        )
        // When the read edition's data dir is missing, this returns null rather than a path that
        // would be created on first use.
        return File(read, "handoff").takeIf { read.isDirectory }
    }

    /**
     * Write edition: write the mirror. Otherwise: let the center check for
     * new containers, if this edition has one.
     */
    suspend fun start() {
        // The write edition only mirrors and never asks a center to check, even if one exists.
        if (BradaniaEdition.current.writesStudentHandoff) { mirror(); return }
        center?.check()
    }

    /** Called on window focus; does the same as [start]. */
    suspend fun onFocus() = start()

    /** This edition's library as handoff entries, for [StudentHandoffBuilder].
     * Samples excluded. */
    fun papers(context: Context): List<StudentHandoffBuilder.Paper> =
        CrossPaperIndex(context).localPapers()
            .map { it.openPaper }
            .filterNot { SamplePaper.isSample(it) }
            .map { paper ->
                val id = paper.file.nameWithoutExtension
                // The paper's stored guide, if this machine has one.
                val guide = StudentHandoffBuilder.guideRecordOf(context.filesDir, id)
                StudentHandoffBuilder.Paper(
                    fileId = if (StudentHandoffLayout.isSafeFileId(id)) id else StudentHandoffLayout.safeFileId(id),
                    title = paper.title,
                    addedAtMillis = paper.file.lastModified(),
                    pdf = paper.file,
                    guide = guide?.json,
                    guideUpdatedAtMillis = guide?.updatedAtMillis,
                )
            }

    /**
     * Write the mirror into [containerRoot]. A failure while writing is not rethrown.
     *
     * A no-op outside the write edition, so the call sites need no branching.
     */
    suspend fun mirror() {
        if (!BradaniaEdition.current.writesStudentHandoff) return
        val root = containerRoot() ?: return
        mirroring.withLock {
            // The runCatching swallows any failure from building or writing the mirror. The lock
            // is held across the whole write, so two focus events cannot interleave mirror writes
            // into one root.
            withContext(Dispatchers.IO) { mirrorHandoff(root) }
        }
    }

    /** The `.rectolyread` file name the write edition offers when exporting. */
    fun exportFileName(nowMillis: Long = System.currentTimeMillis()): String {
        val day = DateTimeFormatter.ISO_LOCAL_DATE.format(
            Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()),
        )
        // Example: an export made at noon local time on the 5th of a month gives
        // "Bradania-YYYY-MM-05.rectolyread". The day follows the system zone, not UTC.
        return "Bradania-$day.rectolyread"
    }

    /** Write the current library as a standalone bundle to [target]. */
    suspend fun exportFile(target: File): Int = withContext(Dispatchers.IO) {
        // Nothing exported counts as none.
        exportHandoffFile(target) ?: 0
    }

    /**
     * Hand a received file to the center. False when this edition has no center.
     */
    suspend fun receiveFile(file: File): Boolean = center?.receiveFile(file, offerFirst = false) ?: false

    /** Whether [file] is an existing `.rectolyread` file. */
    fun isHandoffFile(file: File): Boolean =
        file.isFile && file.name.lowercase().endsWith(".rectolyread")

    internal fun labels() = StudentHandoffImporter.Labels(
        roles = mapOf(
            "question" to Strings.get("ai.cards.field.question"),
            "method" to Strings.get("ai.cards.field.method"),
            "data" to Strings.get("ai.cards.field.data"),
            "findings" to Strings.get("ai.cards.field.findings"),
            "limitations" to Strings.get("ai.cards.field.limitations"),
        ),
        noteTitle = Strings.get("handoff.note.title"),
        summary = Strings.get("handoff.note.summary"),
    )

    /**
     * Desktop's side of an import: matching incoming papers against the local
     * library, storing them, and writing their annotations and ink.
     */
    class DesktopLanding(private val context: Context) : StudentHandoffImporter.Landing {

        private val dir: File
            get() = File(AccountStore.filesDir(context, AccountStore.activeIdOrAnonymous), "local").apply { mkdirs() }

        /** Content id (SHA-1) -> where this machine already has that exact paper
         * ([StudentHandoffJSON.sha1]). An unreadable local file is skipped rather
         * than failing the scan. */
        override fun localBySha1(): Map<String, StudentHandoffImporter.Placed> {
            val out = mutableMapOf<String, StudentHandoffImporter.Placed>()
            CrossPaperIndex(context).localPapers()
                .map { it.openPaper }
                .filterNot { SamplePaper.isSample(it) }
                .sortedBy { it.file.name }
                .forEach { paper ->
                    val sha1 = runCatching { StudentHandoffJSON.sha1(paper.file) }.getOrNull()
                        ?: return@forEach
                    // putIfAbsent keeps the first file seen for each hash. Because the list is
                    // sorted by file name first, the same library always maps a duplicated PDF to
                    // the same entry.
                    out.putIfAbsent(sha1, StudentHandoffImporter.Placed(paper.file.nameWithoutExtension, paper.file))
                }
            return out
        }

        /** Store the fetched PDF in this machine's local library — hashed, copied,
         * remembered — and hand back where it now is. An existing copy is not
         * overwritten. */
        override fun place(fileId: String, title: String, pdf: File): StudentHandoffImporter.Placed {
            // The stored id comes from the PDF's content hash, not the incoming fileId. Two
            // imports of the same bytes under different ids land in one file.
            val id = LocalPapers.hashOf(pdf)
            val durable = File(dir, "$id.pdf")
            // If the file is already there, it is kept as is. copyTo would throw on an existing
            // target because overwrite defaults to false.
            if (!durable.exists()) pdf.copyTo(durable)
            LocalPapers.remember(context, id, title)
            return StudentHandoffImporter.Placed(id, durable)
        }

        /** The annotation sidecar stored beside the placed PDF, if there is one. */
        override fun existingAnnotations(placed: StudentHandoffImporter.Placed): ByteArray? =
            AnnotationSidecarStore.sidecarFor(placed.pdf).takeIf { it.isFile }?.readBytes()

        /**
         * Open the local paper in a reader session ([PaperSessions]) off-screen and
         * write the archive's annotations, then its ink, into it. The session is
         * always released.
         *
         * Returns false when the annotations were requested but not applied.
         */
        override suspend fun apply(
            placed: StudentHandoffImporter.Placed,
            archive: ByteArray,
            annotations: Boolean,
            ink: Boolean,
        ): Boolean {
            // Falls back to the id as the title when the local library has no remembered name for
            // it.
            val name = LocalPapers.all(context)[placed.fileId] ?: placed.fileId
            val paper = OpenPaper(
                documentId = "local:${placed.fileId}",
                title = name,
                file = placed.pdf,
                fileId = "local-${placed.fileId}",
                filehash = null,
                groupId = null,
            )
            val session = PaperSessions.acquire(paper)
            try {
                // Edits are made only after the document has loaded, so maintain sees the loaded
                // document.
                session.awaitLoaded()
                if (annotations) {
                    var replaced = false
                    // The lambda's result is captured because maintain's own return value is not
                    // used. The flag stays false if the lambda never runs.
                    session.maintain { doc -> replaced = doc.applyArchiveStep(archive) }
                    // Returning here skips the ink, so a failed annotation replace leaves the
                    // paper without the archive's ink as well. The finally block still releases
                    // the session.
                    if (!replaced) return false
                    session.noteArchiveImported()
                }
                if (ink) {
                    val delta = ArchiveFile.inkBytes(archive)
                    session.maintainInk { rendered -> rendered.mergeInStep(delta) }
                    // The ink is marked changed after every ink apply, whether or not the delta
                    // altered anything.
                    session.markInkChanged()
                }
            } finally {
                PaperSessions.release(session)
            }
            return true
        }
    }
}
