package com.bradania.zotero.observability

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile

/**
 * The local diagnostic log.
 *
 * Two surfaces, bounded differently:
 * - an in-memory ring of recent lines,
 * - a small file under the app's own storage: a current file plus one
 *   `.previous` generation, so history survives a restart.
 *
 * Disk is written from one background thread; memory is written inline.
 */
object DiagnosticLog {
    /** Lines kept in memory for quick inclusion in a report. */
    const val MEMORY_CAPACITY = 400

    /** Per-generation byte budget; worst case on disk is two generations. */
    const val BYTE_BUDGET = 256L * 1024L

    const val DIR_NAME = "diagnostics"
    const val FILE_NAME = "diagnostics.log"
    const val PREVIOUS_SUFFIX = ".previous"

    /** What marks a line as a failure: the category's closing bracket, then `! `. */
    const val FAILURE_MARKER = "] ! "

    /**
     * Guarded by synchronizing on itself; record and tail both lock it.
     */
    private val recent = ArrayDeque<String>()
    private val writer =
        Executors.newSingleThreadExecutor { r -> Thread(r, "bradania-diagnostic-log").apply { isDaemon = true } }

    // Volatile: both are read from whichever thread records, without passing
    // through the writer executor.
    /** Set once by [init]; null until then. */
    @Volatile
    private var directory: File? = null

    /**
     * Sees every recorded event. Whatever it throws is swallowed, so the log
     * never depends on it.
     */
    @Volatile
    var observer: ((category: String, message: String) -> Unit)? = null

    val dir: File?
        get() = directory

    /** Point the file surface at the app's own storage. Idempotent. */
    fun init(context: Context) {
        // Only the first call sets the directory; later calls keep it even with a different
        // context.
        if (directory == null) {
            directory = File(context.applicationContext.filesDir, DIR_NAME)
        }
    }

    fun record(
        category: String,
        message: String,
    ) {
        val line = formatLine(Instant.now(), category, message)
        // Trim from the front so the ring keeps the newest MEMORY_CAPACITY lines.
        synchronized(recent) {
            recent.addLast(line)
            while (recent.size > MEMORY_CAPACITY) {
                recent.removeFirst()
            }
        }
        // Runs on the recording thread, outside the lock; a throwing observer cannot stop the line
        // reaching disk.
        runCatching { observer?.invoke(category, message) }
        // Before init the line stays in memory only; nothing is queued for disk.
        val dir = directory ?: return
        // The executor may reject work; that and any I/O failure are swallowed so recording never
        // throws.
        runCatching {
            writer.execute { runCatching { appendLine(dir, line) } }
        }
    }

    /**
     * The failure twin of [record]: marked `!` in the line so a reader of the
     * file finds the failures without replaying the whole history.
     */
    fun recordFailure(
        category: String,
        what: String,
        detail: String = "",
    ) {
        record(category, "! $what${if (detail.isEmpty()) "" else " · $detail"}")
    }

    /** The in-memory recent lines, oldest first, for attaching to an app report. */
    fun tail(): List<String> = synchronized(recent) { recent.toList() }

    /** Block until every write queued so far has landed, or the timeout passes. */
    @Suppress("BlockingMethodInCoroutine")
    fun flush(timeoutMillis: Long = 2000) {
        // best-effort: a stuck writer must not hang the caller
        runCatching {
            // An empty task queued behind earlier writes: its completion means they have all run,
            // since the writer is single-threaded.
            writer.submit {}.get(timeoutMillis, TimeUnit.MILLISECONDS)
        }
    }

    /** One line per event: UTC time, category, message. Single line by construction. */
    internal fun formatLine(
        at: Instant,
        category: String,
        message: String,
    ): String = "${at.truncatedTo(ChronoUnit.SECONDS)} [$category] ${message.replace('\n', ' ').replace('\r', ' ')}"

    fun currentFile(dir: File): File = File(dir, FILE_NAME)

    fun previousFile(dir: File): File = File(dir, "$FILE_NAME$PREVIOUS_SUFFIX")

    /** Append [line], then rotate when the current file has grown past [byteBudget]. */
    internal fun appendLine(
        dir: File,
        line: String,
        byteBudget: Long = BYTE_BUDGET,
    ) {
        dir.mkdirs()
        val current = currentFile(dir)
        // The line is written first, so the file can exceed the budget by up to one line before it
        // rotates.
        current.appendText("$line\n")
        if (current.length() > byteBudget) {
            // If the rename fails, drop the current file so it cannot grow
            // without bound.
            val previous = previousFile(dir)
            // Only one older generation is kept; the prior previous file is discarded.
            previous.delete()
            // Rotation starts a fresh current file on the next append, keeping disk use near two
            // budgets.
            if (!current.renameTo(previous)) {
                current.delete()
            }
        }
    }

    /** The report's file section: both files as they stand, flagged if missing. */
    fun logFileLines(dir: File?): List<String> {
        if (dir == null) {
            return listOf("no log directory: the log was never initialised in this process")
        }
        val files =
            listOf(previousFile(dir), currentFile(dir)).map { file ->
                if (file.isFile) "${file.name}: ${file.length()} bytes" else "${file.name}: none"
            }
        // A previous file without a current one still triggers the note, since only the current
        // file is checked.
        val onDisk = currentFile(dir).isFile
        return if (onDisk) {
            files
        } else {
            files +
                "no log on disk: nothing recorded since install, or the file was lost; " +
                "only the in-memory tail below is available"
        }
    }

    /**
     * The complete local report: the log files as they stand on disk, the
     * failures among [lines] gathered in one place, and the most recent
     * [MEMORY_CAPACITY] lines verbatim.
     */
    fun reportLines(
        lines: List<String>,
        dir: File?,
    ): List<String> {
        val fails = failures(lines)
        // Failures are taken from every line passed in, but verbatim history only from the last
        // MEMORY_CAPACITY of them.
        val history = lines.takeLast(MEMORY_CAPACITY)
        return buildList {
            add("— log files —")
            addAll(logFileLines(dir))
            add("")
            add("— failures (${fails.size}) —")
            addAll(fails.ifEmpty { listOf("none") })
            add("")
            add("— recent log —")
            addAll(history.ifEmpty { listOf("none") })
        }
    }

    /**
     * Every line carrying [FAILURE_MARKER], which is what makes "what went
     * wrong" answerable without reading the whole history.
     */
    fun failures(lines: List<String>): List<String> = lines.filter { FAILURE_MARKER in it }

    /**
     * What survived on disk: the older generation first, then the current
     * one, so the concatenation reads in the order it happened. Unreadable
     * files and empty lines are skipped.
     */
    fun persistedLines(dir: File?): List<String> {
        if (dir == null) return emptyList()
        return listOf(previousFile(dir), currentFile(dir))
            .filter { it.isFile }
            .flatMap { runCatching { it.readLines() }.getOrElse { emptyList() } }
            .filter { it.isNotEmpty() }
    }
}
