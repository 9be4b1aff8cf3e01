package com.bradania.mendeley.websnapshot

import android.content.Context
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.DiagnosticLog
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders an unpacked snapshot ([WebSnapshotFiles]) to a PDF.
 *
 * A conversion failure rides [Failed] and names a reason; outcomes are logged with
 * key, reason, sizes and duration.
 */
object WebSnapshotPdf {

    /** A4 portrait in PDF points. */
    const val A4_WIDTH_PT = 595.28
    const val A4_HEIGHT_PT = 841.89

    /**
     * Page margin in millimetres; the page size above is in points.
     */
    const val MARGIN_MM = 10

    /** Page cap; pages past it are dropped (see [Rendered.dropped]). */
    const val MAX_PAGES = 1_000

    /**
     * Time allowed for the page to load, in milliseconds; 60,000 ms is one minute.
     */
    const val LOAD_TIMEOUT_MS = 60_000L

    const val RENDERER = 1

    // Shared preferences holding the one-time marks notice flag.
    private const val PREFS = "web_snapshots"
    private const val MARKS_NOTICE_SHOWN = "marksStayLocalShown"

    /** Why a snapshot didn't become a PDF; [wire] is the code that gets logged and reported. */
    enum class Reason(val wire: String) {
        RENDER_TIMEOUT("render_timeout"),

        NO_HTML("no_html"),

        EMPTY("empty"),

        TOO_LARGE("too_large"),

        /** No [converter] was set. */
        ENGINE_MISSING("engine_missing"),

        /** The engine threw an unexpected exception. */
        ENGINE_FAILED("engine_failed"),
    }

    /** A snapshot that could not be turned into a PDF, with its [reason]. */
    class Failed(
        val reason: Reason,
        cause: Throwable? = null,
        /** True when the page was opened in the browser instead. */
        val openedInBrowser: Boolean = false,
    ) : IOException("web snapshot: ${reason.wire}", cause)

    /** What a [Converter] prints: the main HTML file, its folder, and the output file. */
    class Job(val html: File, val folder: File, val out: File, val title: String, val key: String)

    class Rendered(val pages: Int, val dropped: Boolean = false)

    /** The print engine that turns a [Job] into a PDF. */
    fun interface Converter {
        suspend fun convert(job: Job): Rendered
    }

    /** Default engine used by [make]; null until one is set. */
    @Volatile
    var converter: Converter? = null

    /**
     * Prints the unpacked snapshot to [target] with the default [converter] and logs the
     * outcome. A [Failed] is logged, reported and rethrown to the caller.
     */
    suspend fun make(unpacked: WebSnapshotFiles.Unpacked, target: File, title: String, key: String): Rendered {
        val startedMs = System.currentTimeMillis()
        val rendered = try {
            print(unpacked.main, unpacked.folder, target, title, key)
        } catch (e: Failed) {
            failed(key, e, unpacked, startedMs)
            throw e
        }
        DiagnosticLog.record(
            "web-snapshot",
            "made key=$key bytes=${unpacked.totalBytes} zip=${unpacked.zipped} pages=${rendered.pages}" +
                (if (rendered.dropped) " (more dropped past $MAX_PAGES)" else "") +
                " ms=${System.currentTimeMillis() - startedMs}",
        )
        Analytics.webSnapshotMade()
        return rendered
    }

    /**
     * Converts through [engine] into a hidden `.part.pdf` next to [target], then moves the
     * result into place. The part file is always deleted afterwards; any exception other than
     * cancellation or [Failed] becomes [Reason.ENGINE_FAILED].
     */
    suspend fun print(
        main: File,
        folder: File,
        target: File,
        title: String,
        key: String,
        engine: Converter? = converter,
    ): Rendered {
        // absoluteFile gives a relative target a parent directory; parentFile is still null for a
        // root path, hence the safe call on mkdirs.
        val parent = target.absoluteFile.parentFile
        // The random eight-character suffix keeps two renders into the same target from sharing a
        // part file, and the leading dot hides it.
        val stage = File(parent, ".${target.name}.${UUID.randomUUID().toString().take(8)}.part.pdf")
        try {
            // Thrown inside the try so the finally still runs, and outside the inner catch, so it
            // stays ENGINE_MISSING.
            if (engine == null) throw Failed(Reason.ENGINE_MISSING)
            val out = try {
                withContext(Dispatchers.IO) {
                    parent?.mkdirs()
                    // Prepare the main file before the engine reads it.
                    WebSnapshotFiles.prepareCopy(main)
                }
                val rendered = engine.convert(Job(html = main, folder = folder, out = stage, title = title, key = key))
                withContext(Dispatchers.IO) {
                    printPart(stage, rendered, target, title)
                }
                rendered
            } catch (e: CancellationException) {
                throw e
            } catch (e: Failed) {
                throw e
            } catch (e: Exception) {
                throw Failed(Reason.ENGINE_FAILED, e)
            }
            return out
        } finally {
            // Runs on success, failure and cancellation, so a half-written part file never stays
            // behind; after a successful move there is usually nothing left to delete.
            stage.delete()
        }
    }

    /** Logs and reports an unpack failure that happened before a render was attempted. */
    fun unpackFailed(key: String, failure: Failed) {
        DiagnosticLog.record("web-snapshot", "not made key=$key reason=${failure.reason.wire} (unpack)")
        Analytics.webSnapshotFailed(failure.reason.wire)
    }

    /** Logs and reports a render failure: reason, sizes, duration and the cause's class name. */
    private fun failed(key: String, failure: Failed, unpacked: WebSnapshotFiles.Unpacked, startedMs: Long) {
        // Only the class name of the cause is logged, never its message.
        val cause = failure.cause?.let { " cause=${it.javaClass.simpleName}" }.orEmpty()
        val why = failure.reason.wire + (if (failure.openedInBrowser) " (opened in the browser)" else "")
        DiagnosticLog.record(
            "web-snapshot",
            "not made key=$key reason=$why bytes=${unpacked.totalBytes} zip=${unpacked.zipped} ms=${System.currentTimeMillis() - startedMs}$cause",
        )
        Analytics.webSnapshotFailed(failure.reason.wire)
    }

    /**
     * True only the first time it is called; records that the marks notice has been shown.
     */
    fun takeMarksNotice(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Check then write is not atomic, so two concurrent first calls can both return true.
        if (prefs.getBoolean(MARKS_NOTICE_SHOWN, false)) return false
        // apply writes asynchronously; the in-memory value is updated at once, so a later call in
        // the same process returns false.
        prefs.edit().putBoolean(MARKS_NOTICE_SHOWN, true).apply()
        return true
    }
}
