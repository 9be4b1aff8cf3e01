/*
 * Runs one multi-paper export job at a time and exposes its progress and final result as Compose
 * state. start launches a coroutine in the given scope that prepares the papers and runs them
 * through run on a single shared background thread, with every finished paper added to a Tally
 * that start owns. A cancel or failure still produces an Outcome built from the rows the tally
 * holds at that moment. Subclasses supply extract and indexMarkdown plus optional hooks;
 * extractSafely opens and closes each PDF and turns per-paper failures into null results, and
 * writeIndex writes the index and then any companion files.
 */
package com.bradania.desktop.export

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.reader.PdfiumLane
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfiumEngine
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.bradania.zotero.export.Markdown

/**
 * Owns one in-flight multi-paper job: publishes [progress] while it runs, an
 * [Outcome] when it ends, and supports [cancel] and [dismiss]. Subclasses just
 * supply the per-paper work for their piece type.
 */
abstract class PaperBatch<R>(
    private val scope: CoroutineScope,
) {
    /** Non-null while a job runs. */
    var progress: Progress? by mutableStateOf(null)
        /**
         * Each report assigns a new Progress instead of mutating one, so Compose sees every
         * change.
         */
        internal set

    /** Non-null once a job has ended and hasn't been dismissed. */
    var outcome: Outcome<R>? by mutableStateOf(null)
        /**
         * Set by start when a job ends and cleared by start and dismiss.
         */
        internal set

    /**
     * Held so cancel can reach the launched coroutine; start's finally block clears it.
     */
    private var job: Job? = null

    /** Name of the master index file written into the folder. */
    internal open val indexFileName: String = "index.md"

    /**
     * Derived from progress, which is non-null exactly while a job runs.
     */
    val running: Boolean get() = progress != null

    /** What the running batch covers, set per run by [start]. */
    protected var runScope: Analytics.ExportScope = Analytics.ExportScope.BATCH
        private set

    /**
     * Start a batch over [papers], extracting into [dir].
     * [coverage] is what this run covers, stored as [runScope].
     * Returns false (starting nothing) when a batch is already running.
     */
    fun start(
        papers: List<OpenPaper>,
        dir: File,
        coverage: Analytics.ExportScope = Analytics.ExportScope.BATCH,
    ): Boolean {
        // Starting nothing keeps the one job and its progress from being overwritten mid-run.
        if (running) return false
        // Set before launch, so the subclass sees this run's coverage for the whole run.
        runScope = coverage
        // Setting progress here makes running true at once, so a second start returns false even
        // before the coroutine begins.
        progress = Progress(0, papers.size, null)
        // Clearing the last outcome here keeps the UI from showing an old result beside the new
        // progress.
        outcome = null
        // Created outside the coroutine so the catch blocks can still read the rows finished
        // before a cancel or failure.
        val tally = Tally<R>(dir)
        job = scope.launch {
            val result = try {
                // prepare sits inside the try, so a failure while preparing still ends in an
                // empty, non-cancelled outcome.
                val prepared = prepare(papers)
                // The tally created above is passed in, so rows added during the run stay visible
                // to both catch blocks.
                run(prepared, dir, tally) { done, total, title ->
                    progress = Progress(done, total, title)
                }
            } catch (e: CancellationException) {
                // A cancel still yields an outcome, built from every row the tally holds at this
                // point, marked cancelled so the partial folder is reported rather than lost.
                tally.outcome(cancelled = true)
            } catch (e: Exception) {
                // A failing run is logged by exception class only.
                Log.w(TAG, "batch failed: ${e::class.simpleName}")
                // Same partial outcome as a cancel, but marked not cancelled.
                tally.outcome(cancelled = false)
            } finally {
                // Cleared in finally, before the outcome is published, so running turns false on
                // every path and start can accept a new batch once the result shows.
                progress = null
                job = null
            }
            // Published only after progress is cleared, so the UI never shows progress and an
            // outcome together.
            outcome = result
            // finished runs in the launched coroutine after withContext has returned, so it is not
            // on the batch thread.
            outcome?.let { finished(it) }
        }
        return true
    }

    /**
     * Only requests cancellation; the coroutine still publishes a cancelled outcome with the rows
     * finished so far.
     */
    fun cancel() { job?.cancel() }
    /**
     * Hides the result only; a running job is not affected.
     */
    fun dismiss() { outcome = null }

    /**
     * Run the batch to completion on [batchDispatcher] inside a
     * [PdfiumLane.Key.background] context. [tally] collects the rows and is shared
     * with [start]; [onProgress] reports papers done of total and the current title.
     * A cancel surfaces as [CancellationException] with [tally] already holding every
     * finished paper; the caller builds the partial outcome.
     */
    suspend fun run(
        papers: List<OpenPaper>,
        dir: File,
        tally: Tally<R> = Tally(dir),
        onProgress: (done: Int, total: Int, title: String?) -> Unit = { _, _, _ -> },
    ): Outcome<R> = withContext(batchDispatcher + PdfiumLane.Key.background) {
        // A direct caller that passes no tally gets a fresh one, whose rows it sees only through
        // the returned outcome.
        runBatch(papers, onProgress, tally, dir)
    }

    /** Resolve the scoped papers into a prepared batch before anything extracts. */
    protected open suspend fun prepare(papers: List<OpenPaper>): List<OpenPaper> = papers

    /** Setup hook before the per-paper work. Default no-op. */
    internal open fun begin() {}

    /**
     * Extract one paper into [dir], build its per-paper file(s), and return the data the
     * index needs, or null if nothing extracted. A cancel surfaces as
     * [CancellationException] and propagates.
     */
    protected abstract suspend fun extract(doc: OpenPdfDocument, paper: OpenPaper, dir: File, name: String): R?

    /** Master index markdown for [rows]. */
    protected abstract fun indexMarkdown(rows: List<Row<R>>, dir: File): String

    /** Companion writes that run after the index, best-effort. Default no-op. */
    protected open suspend fun writeCompanions(rows: List<Row<R>>, dir: File) {}

    /** Hook after the batch ends. Default no-op. */
    protected open fun finished(outcome: Outcome<R>) {}

    /** Open the paper (unlocked with its session password) and extract it. */
    internal suspend fun extractSafely(paper: OpenPaper, dir: File, name: String): R? {
        val doc = try {
            // The password comes from the paper's session, so a PDF the user unlocked earlier
            // opens here too.
            PdfiumEngine.open(paper.file, PaperSessions.passwordFor(paper.file))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the batch stops instead of recording this paper as
            // failed.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "open failed: ${e::class.simpleName}")
            // A paper that won't open becomes a null result, which the outcome and index list as
            // failed.
            return null
        }
        return try {
            // A CancellationException from extract is rethrown below, so a cancel ends the batch
            // rather than marking this paper failed.
            extract(doc, paper, dir, name)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "extract failed: ${e::class.simpleName}")
            // Any other extraction error becomes a null result, so one bad paper does not end the
            // batch.
            null
        } finally {
            // Closed on success, failure and cancel alike, so each paper's document is released
            // before the next one opens.
            doc.close()
        }
    }

    /** Write the master index, then any [writeCompanions], best-effort. */
    internal suspend fun writeIndex(tally: Tally<R>) {
        // Taken once so the index and the companions describe the same set of rows.
        val rows = tally.snapshot()
        // The Markdown is built on the calling context; only the file write moves to the IO
        // dispatcher.
        val md = indexMarkdown(rows, tally.dir)
        withContext(Dispatchers.IO) {
            writeIndexResult(tally, md)
        }
        // Errors here are swallowed; the index is already on disk and stays valid.
        runCatching { writeCompanions(rows, tally.dir) }
    }

    /** A batch job's progress: [done] of [total] papers, currently on [title]. */
    data class Progress(val done: Int, val total: Int, val title: String?)

    /** One completed paper: the paper and, when it had anything, the extracted data. */
    data class Row<R>(val paper: OpenPaper, val result: R?)

    /**
     * Thread-safe row accumulator shared between [start] and [run], so a cancelled
     * run still knows every finished paper.
     */
    class Tally<R>(val dir: File) {
        /**
         * Guarded by the synchronized methods below; it is never handed out directly, only as
         * copies.
         */
        private val rows = ArrayList<Row<R>>()

        /**
         * The run may add rows while start's catch block reads them, so additions and copies share
         * one lock.
         */
        @Synchronized fun add(row: Row<R>) {
            rows += row
        }

        /**
         * Copied under the lock so callers iterate a stable list while add may still run.
         */
        @Synchronized fun snapshot(): List<Row<R>> = rows.toList()

        /**
         * Rows are captured at call time; later adds don't change this outcome.
         */
        fun outcome(cancelled: Boolean) = Outcome(dir, snapshot(), cancelled)
    }

    /** How a job ended: the folder, the per-paper rows, and whether it was cancelled. */
    class Outcome<R>(
        val dir: File,
        val rows: List<Row<R>>,
        val cancelled: Boolean,
    ) {
        /** Rows that produced something. */
        val done: List<Row<R>> get() = rows.filter { it.result != null }

        /** Papers that produced something. */
        val papers: Int get() = done.size

        /** Titles that produced nothing. */
        val failed: List<String> get() = rows.filter { it.result == null }.map { it.paper.title }

        /**
         * True only when there are no rows at all, since every row counts as either done or
         * failed.
         */
        val isEmpty: Boolean get() = papers == 0 && failed.isEmpty()
    }

    /**
     * Holds the shared batch thread and helpers that do not depend on the piece type.
     */
    companion object {
        /**
         * Only the exception class name is logged under this tag, never the message.
         */
        private const val TAG = "BradaniaExport"

        /** One daemon thread shared by every batch, so batches run one at a time. */
        private val batchDispatcher = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "bradania-paper-batch").apply {
                // Daemon, so an idle batch thread never keeps the process alive at exit.
                isDaemon = true
                // Below normal priority so batch work yields to interactive threads.
                priority = Thread.NORM_PRIORITY - 2
            }
        }.asCoroutineDispatcher()

        /** Shared "what didn't extract" footer the subclass indexes append. */
        fun failedMarkdown(rows: List<Row<*>>): String {
            // Same rule as Outcome.failed: a row counts as failed exactly when its result is null.
            val failed = rows.filter { it.result == null }.map { it.paper.title }
            // An empty footer when every paper produced something, so the index gets no failed
            // section.
            if (failed.isEmpty()) return ""
            // The leading newline separates the footer from the index content before it; titles
            // are listed as a level-2 section.
            return "\n" + Markdown.heading(2, Strings.get("export.batch.index.failed")) +
                Markdown.list(failed)
        }
    }
}
