package com.bradania.desktop.export

import com.bradania.desktop.cite.CitedRows
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Writes notes into the synced notes folder for downloaded papers that have
 * highlights but no note there yet. Papers without highlights get nothing, and
 * a paper the folder already knows is never revisited.
 */
object NotesFolderBackfill {

    /**
     * SupervisorJob keeps one failed run from cancelling the scope, so later start() calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("bradania-notes-backfill"))

    private var running: Job? = null

    /**
     * Accounts a backfill has already been started for during this launch.
     */
    private val startedThisLaunch = HashSet<String>()

    /**
     * The downloaded papers to consider, ordered by file id.
     */
    internal var papers: () -> List<OpenPaper> = {
        CrossPaperIndex(DesktopPlatform.context).downloadedPapers().map { it.openPaper }.sortedBy { it.fileId }
    }

    /**
     * Cached catalog rows for a group, read from [LibraryCatalogStore]; empty
     * when there is no active account or the cache can't be read.
     */
    internal var catalog: suspend (groupId: String) -> List<MendeleyClient.RemoteDocument> = { groupId ->
        val account = AccountStore.activeId

        val cached = account?.let {
            // A failing cache read becomes null, so a broken cache yields no rows instead of
            // failing the pass.
            runCatching { LibraryCatalogStore(DesktopPlatform.context, it).load(groupId) }.getOrNull()
        }

        cached?.documents.orEmpty()
    }

    /**
     * Idempotent - many events can ask; only one run happens at a time.
     */
    @Synchronized
    fun start() {
        if (NotesFolder.folder == null) return

        // This check and the launch below run under the same lock, so two concurrent callers can't
        // both see no active job and start two passes.
        if (running?.isActive == true) return

        running = scope.launch { writeMissingNotes() }
    }

    /**
     * Starts a backfill at most once per account during this launch.
     */
    @Synchronized
    fun startOnceThisLaunch() {
        // add returns false for an account already seen, so later calls for that account do
        // nothing. The account is recorded even when start() returns early because no folder is
        // set.
        if (startedThisLaunch.add(AccountStore.activeIdOrAnonymous)) start()
    }

    /**
     * Runs one complete pass over the candidates, writing a note for each one
     * that has highlights but isn't known to the folder yet.
     */
    internal suspend fun writeMissingNotes(askMendeley: Boolean = true) {
        val folder = NotesFolder.folder ?: return
        val account = AccountStore.activeIdOrAnonymous

        // Candidates are listed once, on the IO dispatcher, before the loop.
        val candidates = withContext(Dispatchers.IO) { papers() }

        // Catalog rows by document id, loaded once per group.
        val titlesByGroup = HashMap<String, Map<String, MendeleyClient.RemoteDocument>>()

        for (paper in candidates) {
            /*
              A folder or account changed out from under this run: stop rather than
              write the previous paper into the new folder, or into the old one
              under the wrong account.
            */
            if (NotesFolder.folder != folder || account != AccountStore.activeIdOrAnonymous) return

            // These checks come before reading highlights, so papers that would be skipped anyway
            // never cost an IO read.
            if (paper.isLocal || paper.isCompanion || NotesFolder.knows(paper)) continue

            val notes = withContext(Dispatchers.IO) { highlightsOf(paper) }

            if (notes.isEmpty()) continue

            // A matching catalog row supplies the title and metadata; otherwise the paper is written as it is.
            val group = paper.groupId.orEmpty()
            // Each group's catalog is loaded at most once per run. Papers with no group share the
            // empty-string key, and a paper whose document id has no row gets null.
            val remote = titlesByGroup.getOrPut(group) { catalog(group).associateBy { it.id } }[paper.documentId]
            val resolved =
                if (remote != null) {
                    paper.copy(title = remote.title, metadata = CitedRows.paper(remote, paper.groupId).metadata)
                } else {
                    paper
                }

            NotesFolder.write(resolved, notes, askMendeley = askMendeley, createOnly = true)
        }
    }

    /** The paper's stored highlights, read from its annotation sidecar; empty when it has none. */
    private suspend fun highlightsOf(paper: OpenPaper): List<com.bradania.mendeley.annotations.StoredHighlight> {
        if (!com.bradania.mendeley.annotations.AnnotationSidecarStore.sidecarFor(paper.file).isFile) return emptyList()
        return com.bradania.mendeley.annotations.parseVisibleHighlights(
            com.bradania.mendeley.annotations.AnnotationSidecarStore(paper.file).load(),
        )
    }
}
