package com.bradania.desktop.family

import android.util.Log
import com.bradania.desktop.cite.BibRecord
import com.bradania.desktop.cite.BibTeX
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.cite.CitedRows
import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.OwnerOnly
import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.family.FamilyEdition
import com.bradania.family.FamilyLayout
import com.bradania.family.Paper
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.family.latex.LaTeXCatalogue
import com.bradania.mendeley.family.latex.LaTeXFamilyFiles
import com.bradania.mendeley.family.latex.LaTeXFamilyState
import com.bradania.mendeley.family.latex.LaTeXFamilyWriter
import com.bradania.mendeley.family.latex.LaTeXInbox
import com.bradania.mendeley.family.latex.MendeleyCatalogueSource
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyAnnotationMirror
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.util.AtomicFiles
import com.bradania.mendeley.util.SidecarFile
import java.io.File
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import java.time.Instant
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Desktop side of the LaTeX family edition: keeps the catalogue in the
 * `latex/` folder written, watches that folder for links and cited marks,
 * and sends papers to its inbox.
 */
object DesktopLaTeXFamily {

    const val TAKE_MILLIS = 3_000L

    private const val TAG = "BradaniaLaTeX"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var writer: LaTeXFamilyWriter? = null

    /** How long to wait before looking again for a missing folder. */
    private const val FOLDER_WAIT_MILLIS = 60_000L

    /** Papers whose cached bibliography is older than their row, keyed by
     *  document id and row stamp. */
    private val stale = LinkedHashMap<String, OpenPaper>()

    /** Keys already taken from [stale], so a row stamp is queued only once. */
    private val asked = HashSet<String>()

    /** Most stale papers handed on after one catalogue pass. */
    private const val STALE_PER_RUN = 20

    val edition: String get() = FamilyEdition.MENDELEY.id

    /** The `latex/` folder under [family]'s folder. */
    fun folder(
        family: DesktopFamilyFolder = DesktopFamilyFolder.current,
    ): File = File(family.dir, "latex")

    /**
     * Starts keeping the folder's catalogue written and watching the
     * folder. Idempotent.
     */
    fun install() {
        // A second install would start another scan loop and another watch thread, so only the
        // first call does anything.
        if (writer != null) return
        val made = LaTeXFamilyWriter(
            edition = edition,
            files = FolderFiles(folder(), edition),
            isUnlocked = { BillingStore.entitlements.isUnlocked },
            catalogue = { source().input() },
            scope = scope,
            changed = { outcome ->
                if (outcome == LaTeXFamilyWriter.Outcome.WRITTEN ||
                    outcome == LaTeXFamilyWriter.Outcome.REMOVED
                ) Log.i(TAG, "catalogue ${outcome.name.lowercase()}")
                refreshStale()
            },
        )
        // The writer is published before the loop and watch start, so onForeground and noteChange
        // can reach it from then on.
        writer = made
        LaTeXFamilyState.unlocked = BillingStore.entitlements.isUnlocked

        scope.launch {
            while (true) {
                // The periodic nudge catches changes that no sidecar write or folder event
                // reported.
                delay(LaTeXFamilyWriter.SCAN_INTERVAL_MILLIS)
                made.noteChange()
            }
        }
        // The marketplace is configured only once billing reports ready; if it never does, this
        // step is skipped.
        scope.launch { if (BillingStore.ensureReady()) made.noteChange() }
        // Bibliography edits and unlock changes rewrite the catalogue.
        scope.launch { RevisionWatcher(made)(this) }
        scope.launch { UnlockWatcher(made)(this) }

        // An annotation sidecar written anywhere may change the catalogue.
        SidecarFile.setOnWritten { file ->
            if (file.name.endsWith(".scholar-annotations")) made.noteChange()
        }

        watch(folder(), made)

        // The first write is delayed by eight seconds, presumably letting startup settle;
        // noteChange coalesces, so earlier calls fold into it.
        made.noteChange(delayMillis = 8_000)
        refreshMarks()
    }

    /** Re-resolves the links and refreshes the cited marks. */
    fun onForeground() { writer?.linksMayHaveChanged(); refreshMarks() }

    /** Something changed in the library this edition writes; the writer
     *  coalesces, so over-calling is cheap. */
    fun noteChange() { writer?.noteChange() }

    // ── Cited marks ───────────────────────────────────────────

    fun refreshMarks() {
        scope.launch { RefreshMarksAction()(this) }
    }

    private fun watch(dir: File, made: LaTeXFamilyWriter) {
        Thread({
            // Any failure ends watching for the rest of the session; only a warning with the
            // exception's class name is logged.
            runCatching {
                FileSystems.getDefault().newWatchService().use { service ->
                    watchFolder(
                        dir, service,
                        onLinks = made::linksMayHaveChanged,
                        onCited = ::refreshMarks)
                }
            }.onFailure {
                Log.w(TAG, "latex folder not watched (${it::class.simpleName})")
            }
        }, "bradania-latex-watch").apply { isDaemon = true; start() }
    }

    /**
     * Watch [dir] for changes and hand each one to its `on*` callback.
     *
     * While the folder does not exist, look again every [waitMillis]. If it
     * disappears while being registered, or its key goes invalid, the watch
     * starts over; each start after the first calls both callbacks, since
     * changes may have been missed meanwhile.
     */
    internal fun watchFolder(
        dir: File,
        service: WatchService,
        onLinks: () -> Unit,
        onCited: () -> Unit,
        waitMillis: Long = FOLDER_WAIT_MILLIS,
        register: (File) -> Unit = {
            it.toPath().register(
                service,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE)
        },
    ) {
        var reported = false
        while (true) {
            // While the folder is missing, nothing can be registered, so it is polled every
            // waitMillis instead; the default is one minute.
            if (!dir.isDirectory) { Thread.sleep(waitMillis); continue }
            // The folder can vanish between the isDirectory check and registration; the loop
            // starts over rather than failing the watch thread.
            try { register(dir) } catch (_: NoSuchFileException) { continue }
            // Only a restart calls both callbacks here, since changes made while the folder was
            // gone or its key was invalid were never seen; the first registration calls neither.
            if (reported) { onLinks(); onCited() }
            reported = true
            do {
                // take() blocks this thread until a change arrives, which is why the watch runs on
                // its own daemon thread and never on the coroutine scope.
                val key = service.take()
                val names = key.pollEvents().mapNotNull { it.context()?.toString() }
                // Events name files relative to the watched folder, so only these two exact names
                // trigger callbacks; any other file in the folder is ignored.
                if ("links-latex.json" in names) onLinks()
                if ("cited-latex.json" in names) onCited()
            } while (key.reset())
        }
    }

    @Volatile
    private var mendeley: MendeleyCatalogueSource? = null

    internal fun source(): MendeleyCatalogueSource =
        mendeley ?: MendeleyCatalogueSource(
            DesktopPlatform.context, { AccountStore.activeId },
            { Strings["library.personal"] }, { groupNames() },
            { doc, groupId, fileId -> recordOfRow(doc, groupId, fileId) },
            ::labelsOf,
        ).also { mendeley = it }

    private fun groupNames(): Map<String, String>? = runCatching {
        val prefs = DesktopPlatform.context.getSharedPreferences(
            AccountStore.prefsName("desktop_library", AccountStore.activeIdOrAnonymous),
            android.content.Context.MODE_PRIVATE)
        // Missing stored groups yield null rather than an empty map; any parse error also yields
        // null through runCatching.
        val groups = JSONArray(prefs.getString("groups", null) ?: return null)
        (0 until groups.length()).associate { i ->
            groups.getJSONObject(i).let { it.getString("id") to it.getString("name") }
        }
    }.getOrNull()

    /** The page labels of [pdf] as a formatter, or null when it defines none. */
    internal suspend fun labelsOf(pdf: File): ((Int) -> String)? =
        PageLabels.of(pdf).takeIf { it.any }?.let { labels -> labels::cite }

    /** The record for a library row; a stale cached bibliography is queued
     *  for a refresh. */
    private fun recordOfRow(
        doc: MendeleyClient.RemoteDocument,
        groupId: String?,
        fileId: String,
    ): MendeleyCatalogueSource.Record? {
        val paper = CitedRows.paper(doc, groupId)
        val kept = PaperBibliography.cached(paper)
        // Only a cached bibliography older than its row is queued; a paper with no cached
        // bibliography is not.
        if (kept != null && MendeleyCatalogueSource.isStale(kept, doc)) {
            noteStale(paper, doc.lastModified.orEmpty())
        }
        return record(paper)
    }

    /**
     * The catalogue record for [paper], or null when its bibliography cannot
     * be read or it has no title.
     */
    fun record(paper: OpenPaper): MendeleyCatalogueSource.Record? {
        val ref = runCatching { BibRecord.of(paper) }.getOrNull() ?: return null
        // A blank title makes the record null, so such a paper never enters the catalogue.
        val title = ref.title.trim().ifEmpty { return null }
        // The key source prefers a library citation key, then a local paper's title, and otherwise
        // a generated key.
        val source = when {
            !ref.libraryCitationKey.isNullOrBlank() -> Paper.KeySource.LIBRARY
            ref.local -> Paper.KeySource.TITLE
            else -> Paper.KeySource.GENERATED
        }
        return MendeleyCatalogueSource.Record(
            title = title,
            authors = ref.authors.map { LaTeXCatalogue.authorName(it.family, it.given) },
            year = ref.year,
            key = CitationKeys.keyFor(ref),
            keySource = source,
            bibtex = { key -> BibTeX.entry(ref, key) },
            doi = ref.doi,
            arxiv = ref.arxiv,
        )
    }

    /** Queues [paper] for a refresh unless this row stamp was queued before. */
    private fun noteStale(paper: OpenPaper, rowModified: String) {
        synchronized(stale) {
            // The key joins the document id with the row's modification stamp, so a later edit of
            // the same row gives a new key and can be queued again.
            val key = "${paper.documentId}@$rowModified"
            // A key already handed on is never queued twice; a key still waiting is simply
            // replaced with the newer paper.
            if (key !in asked) stale[key] = paper
        }
    }

    /** Hands at most [STALE_PER_RUN] queued papers on for a refresh, for a
     *  subscriber with an active account. */
    private fun refreshStale() {
        // Refreshing is skipped without an unlocked entitlement or an active account; queued
        // papers stay queued until a later pass meets both.
        if (!BillingStore.entitlements.isUnlocked || AccountStore.activeId == null) return
        // The batch is taken under the same lock as noteStale, so a key moves from stale to asked
        // at once and cannot be taken by two passes.
        val batch = synchronized(stale) {
            stale.entries.take(STALE_PER_RUN)
                .map { it.key to it.value }
                .also { taken -> taken.forEach { (k, _) -> stale.remove(k); asked.add(k) } }
        }
        if (batch.isEmpty()) return
        scope.launch {
            // Reconciling runs off the lock, and one catalogue rewrite is requested after the
            // whole batch rather than once per paper.
            RefreshStaleAction(batch)(this)
            writer?.noteChange()
        }
    }

    // ── The installed claim ───────────────────────

    /** Whether the LaTeX edition is installed. */
    fun latexInstalled(): Boolean =
        DesktopFamilyCatalog.installed().contains(FamilyEdition.LATEX.id)

    /** Whether sending a paper is offered: a subscriber, with the edition
     *  installed or listed. */
    fun isOffered(): Boolean =
        BillingStore.entitlements.isUnlocked && (latexInstalled() || latexListed)

    /** Whether the store lists the LaTeX edition. */
    val latexListed: Boolean
        get() = DesktopFamilyCatalog.store.product(FamilyEdition.LATEX.id) != null

    /**
     * Sends a paper's text to the LaTeX inbox.
     */
    suspend fun send(
        paper: OpenPaper,
        text: String?,
        pages: List<Int>,
        cite: ((Int) -> String)?,
        link: String? = null,
    ): LaTeXInbox.Outcome? = withContext(Dispatchers.IO) {
        // Null means nothing was attempted: not offered, blank text, or a paper with no catalogue
        // entry.
        if (!isOffered()) return@withContext null
        val markdown = text?.takeIf { it.isNotBlank() } ?: return@withContext null
        entryOf(paper, pageIndex = 0) ?: return@withContext null
        sendLaTeX(paper, pages, markdown, cite, link.orEmpty()).also { outcome ->
            if (outcome == LaTeXInbox.Outcome.SENT || outcome == LaTeXInbox.Outcome.WAITING) {
                // After a delivered send, the catalogue is marked changed.
                noteChange()
            }
        }
    }

    internal fun entryOf(paper: OpenPaper, pageIndex: Int): Pair<LaTeXCatalogue.Entry, LaTeXCatalogue.Made>? {
        // Ids that still carry a namespace are not catalogued.
        val documentId = if (paper.isLocal) paper.documentId.removePrefix("local:") else paper.documentId
        // For example, "local:abc" becomes "abc", but "local:a:b" keeps a colon and is refused.
        if (documentId.isEmpty() || documentId.contains(':')) return null
        // Local papers always file under the personal library; others use their group's library
        // key.
        val libraryId = if (paper.isLocal) "personal" else MendeleyAnnotationMirror.libraryKey(paper.groupId)
        val ref = record(paper) ?: return null
        val opened = if (paper.isLocal) null else ReadingStateStore.lastOpenedAt(paper.documentId)
        val entry = LaTeXCatalogue.Entry(
            documentId,
            libraryId,
            null,
            // Only a real opening time; zero means never opened.
            opened?.takeIf { it > 0L }?.let(Instant::ofEpochMilli),
            { null },
        )
        val link = if (paper.isLocal) null else {
            NotesLink.url(paper.documentId, paper.fileId.ifEmpty { null }, paper.groupId, pageIndex, null)
        }
        return entry to ref.made(link = link)
    }

    /** The edition's files inside [dir]. */
    class FolderFiles(
        private val dir: File,
        private val edition: String,
    ) : LaTeXFamilyFiles {
        private val catalogue get() = File(dir, FamilyLayout.catalogue(edition))

        fun inboxFile(id: String): File = File(dir, FamilyLayout.inboxItem(id))

        override fun readCatalogue(): String? = catalogue.read()
        override fun writeCatalogue(text: String) = catalogue.write(text)
        /**
         * This returns false when there was no catalogue, as well as when deletion fails.
         */
        override fun removeCatalogue(): Boolean = catalogue.exists() && catalogue.delete()

        override fun readLinks(): String? = File(dir, "links-latex.json").read()

        override fun readCited(): String? = File(dir, "cited-latex.json").read()

        override fun writeInbox(id: String, text: String) {
            // Writing requires a valid item id and throws otherwise, while removing just skips an
            // invalid id; neither builds a path from an unchecked id.
            require(LaTeXInbox.isItemId(id)) { "not an inbox id" }
            inboxFile(id).write(text)
        }

        override fun removeInbox(id: String) {
            if (LaTeXInbox.isItemId(id)) inboxFile(id).delete()
        }

        /**
         * An unreadable or missing file reads as null, never as an error.
         */
        private fun File.read(): String? = if (isFile) runCatching { readText() }.getOrNull() else null

        /** Writes to a temporary file beside this one, then swaps it in. */
        private fun File.write(text: String) {
            val parent = parentFile.toPath()
            OwnerOnly.createDirectories(parent.toFile())
            // The edition folder is narrowed to the owner on every write, not just when it is
            // created.
            OwnerOnly.narrowDirectory(dir)
            // The temporary file sits in the same directory, so the swap stays on one file system;
            // its leading dot keeps it hidden.
            val temporary = Files.createTempFile(parent, ".$name", ".tmp")
            try {
                Files.write(temporary, text.toByteArray(Charsets.UTF_8))
                if (!AtomicFiles.replace(temporary.toFile(), this))
                    throw IOException("$name not replaced")
            } finally { Files.deleteIfExists(temporary) }
        }
    }
}
