/*
 * Builds and queries a full-text index of every page of the library's local PDFs, drawing on
 * synced downloads and local imports as one paper list. updateLocked compares that list with the
 * files table, deletes rows for paths that have gone, then extracts the raw page text of new or
 * changed files and writes it through Batch, which groups papers into transactions committed by
 * count or elapsed time. rebuild and update both take the shared writeLock and run on one
 * low-priority thread, pausing while UserActivity reports the user active. search and stats open
 * their own connections on the IO dispatcher without the lock, and notes reads highlights from
 * annotation sidecars rather than from the database.
 */
package com.bradania.desktop.crosspaper

import android.content.Context
import android.util.Log
import com.bradania.desktop.library.UserActivity
import com.bradania.desktop.platform.readBytesShared
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.reader.PdfiumLane
import com.bradania.desktop.workspace.LocalPapers
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.annotations.parseVisibleHighlights
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.sync.SyncCatalog
import java.io.File
import java.sql.Connection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

/**
 * Per-page full-text index over the library's local PDFs, kept in a SQLite database with an
 * FTS5 trigram table.
 *
 * Schema: `files(path, mtime, pages)` records what is indexed; `page_text` is an FTS5 table of
 * page bodies. Staleness is decided by path + mtime; files that are no longer in the library
 * are removed from the index.
 *
 * Writes serialize through one writer mutex, run on a dedicated low-priority thread and pause
 * while the user is active.
 */
class CrossPaperIndex(
    private val context: Context,
    private val profileId: String = AccountStore.activeIdOrAnonymous,
) {
    /** A paper in the library — logged-in sync or a Local Papers import. */
    data class Paper(val openPaper: OpenPaper) {
        val title: String get() = openPaper.title
    }

    /**
     * papers and pages come from the files table; bytes comes from sizeBytes.
     */
    data class Stats(val papers: Int, val pages: Int, val bytes: Long)

    /** A text hit: which page of which paper matched, with context around the term. */
    data class Hit(val paper: Paper, val pageIndex: Int, val snippet: String)

    /** A highlight annotation with its paper. */
    data class Note(val paper: Paper, val highlight: StoredHighlight)

    /** Synced papers whose PDF has been downloaded. */
    fun downloadedPapers(): List<Paper> {
        /**
         * A synced paper is matched to its PDF by fileId inside the profile's files directory, and
         * catalog entries whose file is missing are left out.
         */
        val files = AccountStore.filesDir(context, profileId)
        return SyncCatalog(context, profileId).entries().mapNotNull { entry ->
            val pdf = File(files, "${entry.fileId}.pdf")
            if (!pdf.isFile) return@mapNotNull null
            Paper(OpenPaper(
                documentId = entry.documentId,
                title = entry.title ?: pdf.nameWithoutExtension,
                file = pdf,
                fileId = entry.fileId,
                filehash = entry.filehash,
                groupId = entry.groupId,
            ))
        }
    }

    /** Locally imported files — searchable without an account. */
    fun localPapers(): List<Paper> {
        // Local imports sit in a local subfolder, named by their hash; the title comes from
        // LocalPapers and falls back to that hash.
        val dir = File(AccountStore.filesDir(context, profileId), "local")
        val titles = LocalPapers.all(context)
        return dir.listFiles { f -> f.name.endsWith(".pdf") }.orEmpty().map { pdf ->
            val sha = pdf.nameWithoutExtension
            Paper(OpenPaper(
                documentId = "local:$sha",
                title = titles[sha] ?: sha,
                file = pdf,
                fileId = "local-$sha",
                filehash = null,
                groupId = null,
            ))
        }
    }

    /** All papers with local PDFs — logged-in synced papers plus local imports. */
    fun papers(): List<Paper> =
        (downloadedPapers() + localPapers()).distinctBy { it.openPaper.file.absolutePath }

    /** Highlights from each paper's annotation sidecar, ordered by page and position. */
    suspend fun notes(): List<Note> = withContext(Dispatchers.IO) {
        // A paper whose sidecar is missing or fails to parse adds no notes instead of failing the
        // whole list.
        papers().flatMap { paper ->
            val sidecar = AnnotationSidecarStore.sidecarFor(paper.openPaper.file)
            if (!sidecar.isFile) return@flatMap emptyList()
            // Of highlights sharing an id, the first is kept. Within a paper they sort by page,
            // then by the first rectangle's top in descending order; a highlight with no
            // rectangles sorts as if top were 0.
            runCatching { parseVisibleHighlights(sidecar.readBytesShared()) }
                .getOrDefault(emptyList())
                .distinctBy { it.id }
                .sortedWith(compareBy<StoredHighlight>(
                    { it.pageIndex },
                    { -(it.pageRects.firstOrNull()?.top ?: 0f) },
                ))
                .map { Note(paper, it) }
        }
    }

    /**
     * A getter, so the location is computed again on every access.
     */
    private val dbFile: File get() = crossPaperDatabase(context, profileId)

    /**
     * Every connection runs the CREATE IF NOT EXISTS statements, so both tables exist after any
     * connect, including the first one after rebuild drops them.
     */
    private fun connect(): Connection = openCrossPaperDatabase(dbFile) { st ->
        st.executeUpdate(
            "CREATE TABLE IF NOT EXISTS files(path TEXT PRIMARY KEY, mtime INTEGER NOT NULL, pages INTEGER NOT NULL)",
        )
        // path and page are stored but not indexed, so only body is searchable; the trigram
        // tokenizer lets MATCH find substrings inside words.
        st.executeUpdate(
            "CREATE VIRTUAL TABLE IF NOT EXISTS page_text USING fts5(" +
                "path UNINDEXED, page UNINDEXED, body, tokenize='trigram')",
        )
    }

    suspend fun stats(): Stats = withContext(Dispatchers.IO) {
        // With no database file, zeros are returned without opening a connection.
        if (!dbFile.isFile) return@withContext Stats(0, 0, 0)
        connect().use { db ->
            db.createStatement().use { st ->
                st.executeQuery("SELECT COUNT(*), COALESCE(SUM(pages), 0) FROM files").use { rs ->
                    rs.next()
                    // COALESCE turns the SUM over an empty files table from NULL into 0.
                    Stats(rs.getInt(1), rs.getInt(2), sizeBytes())
                }
            }
        }
    }

    /**
     * The total also counts the rollback-journal and WAL side files, since after heavy writes they
     * can be a large share of the space on disk.
     */
    fun sizeBytes(): Long = listOf("", "-journal", "-wal", "-shm")
        .sumOf { suffix -> File(dbFile.path + suffix).let { if (it.isFile) it.length() else 0L } }

    /** Delete and rebuild the whole library index under the writer mutex. */
    suspend fun rebuild(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }) {
        // The drop and the re-index happen within one hold of the lock, so no update can run
        // between them and find the tables empty.
        writeLock.withLock {
            withContext(Dispatchers.IO) {
                connect().use { db ->
                    db.createStatement().use { st ->
                        st.executeUpdate("DROP TABLE IF EXISTS page_text")
                        st.executeUpdate("DROP TABLE IF EXISTS files")
                        // connect() re-creates files + page_text with the current schema.
                        st.executeUpdate("VACUUM")
                    }
                }
            }
            // With both tables gone, every paper counts as stale and is indexed again.
            updateLocked(onProgress)
        }
    }

    /** Incrementally index added/changed files and garbage-collect deleted ones. */
    suspend fun update(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }) {
        // Waits for any running rebuild or update to finish instead of running alongside it.
        writeLock.withLock { updateLocked(onProgress) }
    }

    private suspend fun updateLocked(onProgress: (done: Int, total: Int) -> Unit) {
        // Runs on the single low-priority index thread and also joins the background Pdfium lane.
        // Every write path reaches here while holding writeLock, so only one coroutine mutates the
        // database at a time.
        withContext(indexDispatcher + PdfiumLane.background) {
            // The paper list is read once at the start; files added during the run are picked up
            // by the next update.
            val papers = papers()
            connect().use { db ->
                val indexed = HashMap<String, Long>()
                db.createStatement().use { st ->
                    st.executeQuery("SELECT path, mtime FROM files").use { rs ->
                        while (rs.next()) indexed[rs.getString(1)] = rs.getLong(2)
                    }
                }
                // Paths are compared in absolute form, the same form that Batch.write stores and
                // that search maps back to papers.
                val live = papers.map { it.openPaper.file.absolutePath }.toSet()
                // Index rows whose path is no longer among the library's PDFs are dropped first.
                // This happens in autocommit mode, before any Batch transaction has begun.
                delete(db, indexed.keys - live)

                val stale = papers.filter { paper ->
                    val mtime = indexed[paper.openPaper.file.absolutePath]
                    // A paper is stale when it has never been indexed or when its mtime differs in
                    // either direction, so a file restored to an older copy is still re-indexed.
                    mtime == null || mtime != paper.openPaper.file.lastModified()
                }
                // One Batch spans the whole run, so a single commit can cover several papers.
                val batch = Batch(db)
                try {
                    stale.forEachIndexed { i, paper ->
                        ensureActive()
                        // The pending batch is committed before waiting for the user to go idle,
                        // so no write transaction is held open for the length of that wait.
                        batch.pause()
                        // Progress is reported before each paper as i of stale.size, and the call
                        // after the loop reports stale.size of stale.size; with nothing stale,
                        // only 0 of 0 is reported.
                        onProgress(i, stale.size)
                        val pdf = paper.openPaper.file
                        try {
                            // Extraction touches no database rows; only the write that follows
                            // changes the database.
                            val pages = extract(pdf, batch)
                            // The replace flag decides whether old page rows are deleted first.
                            // Without it, a changed file would keep its old pages next to the new
                            // ones, because page_text has no key on path.
                            runCatching { batch.write(pdf, pages, pdf.absolutePath in indexed) }
                                .onFailure { Log.w(TAG, "index failed: ${it::class.simpleName}") }
                        } catch (e: CancellationException) {
                            // Cancellation must be rethrown here, or the catch-all below would
                            // turn shutdown into a logged failure and keep looping. The finally
                            // block still commits whatever the batch already holds.
                            throw e  // shutdown propagates cancellation — never swallow it
                        } catch (e: Exception) {
                            // A paper that fails to open or extract is logged by exception class
                            // and skipped. Its files row is not updated, so the next update tries
                            // it again.
                            Log.w(TAG, "index failed: ${e::class.simpleName}")
                        }
                    }
                } finally {
                    // This commit is always reached, even on cancellation or error, so an open
                    // transaction never stays on a connection that is about to close.
                    batch.commit()
                }
                onProgress(stale.size, stale.size)
            }
        }
    }

    private suspend fun Batch.pause() {
        // When the user is not active this returns at once and the batch stays open. Commits then
        // happen only at the size or time thresholds.
        if (!UserActivity.isActive()) return
        // Committing before the wait makes the rows written so far durable and visible to other
        // connections while indexing is paused.
        commit()
        UserActivity.awaitPause()
    }

    private suspend fun extract(pdf: File, batch: Batch): List<String> {
        // The document is opened on the background Pdfium lane that updateLocked joined.
        val doc = PdfiumEngine.open(pdf, PaperSessions.passwordFor(pdf))
        try {
            // This yields one string per page in page order; the list index becomes the page
            // column in Batch.write.
            return List(doc.pageCount()) { page ->
                // Yield to user activity before each page.
                batch.pause()
                doc.pageRawText(page)
            }
        } finally {
            // The document is closed even when a pause throws CancellationException partway
            // through the pages.
            doc.close()
        }
    }

    /** Substring search across indexed pages. */
    suspend fun search(query: String, limit: Int = 200): List<Hit> = withContext(Dispatchers.IO) {
        // A blank query, or a missing database, returns no hits without opening a connection.
        val term = query.trim()
        if (term.isEmpty() || !dbFile.isFile) return@withContext emptyList()
        // Rows are mapped back to papers by absolute path, which also gives each hit its title.
        val byPath = papers().associateBy { it.openPaper.file.absolutePath }
        // Trigram FTS needs at least three characters; shorter terms scan the bodies with LIKE.
        val sql = if (term.length >= 3) {
            "SELECT path, page, body FROM page_text WHERE body MATCH ? LIMIT ?"
        } else {
            "SELECT path, page, body FROM page_text WHERE body LIKE ? ESCAPE '\\' LIMIT ?"
        }
        // For MATCH, the term is wrapped as one quoted FTS5 string with inner quotes doubled, so
        // operators in the query are read as literal text. For LIKE, the backslash is escaped
        // first, then % and _, which matches the ESCAPE '\' clause. For example, the term a_
        // becomes %a\_%.
        val pattern = if (term.length >= 3) {
            "\"" + term.replace("\"", "\"\"") + "\""
        } else {
            "%" + term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        }
        val hits = ArrayList<Hit>()
        connect().use { db ->
            db.prepareStatement(sql).use { st ->
                st.setString(1, pattern)
                st.setInt(2, limit)
                st.executeQuery().use { rs ->
                    while (rs.next()) {
                        // Rows for files that are no longer in the library are skipped, so fewer
                        // than limit hits can be returned even when the database holds more
                        // matches.
                        val paper = byPath[rs.getString(1)] ?: continue
                        // The snippet is cut from the full page body in Kotlin rather than by SQL.
                        hits += Hit(paper, rs.getInt(2), excerpt(rs.getString(3), term))
                    }
                }
            }
        }
        hits
    }

    /** Cut a context window around [term] inside [body]. */
    private fun excerpt(body: String, term: String): String {
        // This search ignores case, so it can differ from what the SQL matched. When the term is
        // not found, the first 120 characters are used instead.
        val i = body.indexOf(term, ignoreCase = true)
        if (i < 0) return body.take(120)
        // This keeps up to 50 characters on each side of the term. For example, with i=120 and a
        // term of length 4 in a 300-character body, the window is 70..174, and ellipses are added
        // on both sides.
        val start = (i - 50).coerceAtLeast(0)
        val end = (i + term.length + 50).coerceAtMost(body.length)
        // The bracketed text is taken from body, so it keeps the page's own casing rather than the
        // query's.
        return (if (start > 0) "…" else "") +
            body.substring(start, i) + "[" + body.substring(i, i + term.length) + "]" +
            body.substring(i + term.length, end) +
            (if (end < body.length) "…" else "")
    }

    /**
     * Groups several papers' writes into one transaction. papers counts the writes since the last
     * commit, and papers == 0 means autocommit is on.
     */
    private class Batch(private val db: Connection) {
        private var papers = 0
        /**
         * nanoTime when the current transaction began; it is only meaningful while papers is above
         * 0.
         */
        private var startedAt = 0L

        fun write(pdf: File, texts: List<String>, replace: Boolean) {
            if (papers == 0) {
                // The first write of a batch switches the connection to manual commit and starts
                // the timer that is measured against BATCH_MILLIS.
                db.autoCommit = false
                startedAt = System.nanoTime()
            }
            papers += 1
            // Each paper gets its own savepoint, so a failure undoes only that paper's rows and
            // keeps earlier papers in the batch.
            val savepoint = db.setSavepoint()
            try {
                // The old rows are deleted inside the savepoint, so a failed insert also restores
                // them and the file keeps its previous index.
                if (replace) delete(db, listOf(pdf.absolutePath))
                db.prepareStatement("INSERT INTO page_text(path, page, body) VALUES(?, ?, ?)").use { st ->
                    texts.forEachIndexed { i, body ->
                        st.setString(1, pdf.absolutePath)
                        st.setInt(2, i)
                        st.setString(3, body)
                        st.addBatch()
                    }
                    // All pages go in one executeBatch call, numbered from 0 in page order.
                    st.executeBatch()
                }
                // INSERT OR REPLACE on the path key updates the mtime and page count when a file
                // is indexed again.
                db.prepareStatement(
                    "INSERT OR REPLACE INTO files(path, mtime, pages) VALUES(?, ?, ?)",
                ).use { st ->
                    st.setString(1, pdf.absolutePath)
                    st.setLong(2, pdf.lastModified())
                    st.setInt(3, texts.size)
                    st.executeUpdate()
                }
                db.releaseSavepoint(savepoint)
            } catch (e: Exception) {
                // Even though the paper failed, it was already counted in papers, so the finally
                // block may still commit the earlier papers.
                db.rollback(savepoint)
                // The exception goes on to updateLocked, where runCatching logs it.
                throw e
            } finally {
                // Commit once enough papers or enough time have accumulated in the transaction.
                if (papers >= BATCH_PAPERS ||
                    System.nanoTime() - startedAt >= BATCH_MILLIS * 1_000_000L
                ) commit()
            }
        }

        fun commit() {
            // Calls with nothing pending, such as a pause before any write, do nothing and leave
            // autocommit unchanged.
            if (papers == 0) return
            // The counter is reset before committing, so if commit throws, the next write starts a
            // fresh transaction instead of reusing a broken one.
            papers = 0
            try {
                db.commit()
            } finally {
                // Autocommit is restored even if commit fails, so deletes and reads outside Batch
                // behave as normal.
                db.autoCommit = true
            }
        }
    }

    private companion object {
        const val TAG = "BradaniaCrossPaper"
        /**
         * Together with BATCH_MILLIS, this commits a batch at its 16th paper, or at the first
         * write finishing one second or more after the batch began.
         */
        const val BATCH_PAPERS = 16
        const val BATCH_MILLIS = 1_000L

        /**
         * This lock is shared by every instance across all profiles, so rebuilds and updates from
         * different instances never overlap.
         */
        val writeLock = Mutex()
        /**
         * One thread serves every instance, so index work runs one task at a time.
         */
        val indexDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "cross-paper-index").apply {
                // Daemon and minimum priority keep indexing from holding the process open or
                // taking CPU from the UI.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }.asCoroutineDispatcher()

        /**
         * Removes the page rows and the files row for each path, so the path counts as never
         * indexed afterwards; an empty collection runs no statements.
         */
        fun delete(db: Connection, paths: Collection<String>) {
            // Paths are deleted in chunks of 500 to keep each statement's bind-parameter count
            // under SQLite's variable limit.
            paths.chunked(500).forEach { chunk ->
                val marks = chunk.joinToString(",") { "?" }
                listOf("page_text", "files").forEach { table ->
                    db.prepareStatement("DELETE FROM $table WHERE path IN ($marks)").use { st ->
                        chunk.forEachIndexed { i, p -> st.setString(i + 1, p) }
                        st.executeUpdate()
                    }
                }
            }
        }
    }
}
