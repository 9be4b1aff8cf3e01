package com.bradania.desktop.websnapshot

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.observability.DiagnosticLog
import com.bradania.zotero.pdf.PdfHeader
import com.bradania.mendeley.pdf.PdfiumEngine
import com.bradania.mendeley.websnapshot.WebSnapshotPdf
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Captures a web snapshot as a PDF by printing the saved page with a browser found on the
 * machine. The browser is given the copy already on disk and a throwaway profile.
 *
 * When nothing usable is printed (no browser found, the browser failing to start or to write a
 * PDF, a timeout, an empty document), the failure is thrown as [WebSnapshotPdf.Failed]; if
 * [fallBackToBrowser] is set, a copy of the saved page is first opened in the user's own
 * browser and the failure says whether that worked.
 */
public class HeadlessBrowserConverter(
  private val findBrowser: () -> Path? = { BrowserLocator.find() },
  private val openedRoot: () -> File = {
    File(DesktopPlatform.context.cacheDir, "web-snapshots-opened")
  },
  private val openInBrowser: (File) -> Boolean = Companion::openInDefaultBrowser,
  private val timeoutMs: Long = 60_000L,
  private val pageCount: suspend (File) -> Int = Companion::pdfiumPageCount,
  private val fallBackToBrowser: Boolean = true,
) : WebSnapshotPdf.Converter {
  override suspend fun convert(job: WebSnapshotPdf.Job): WebSnapshotPdf.Rendered {
    val browser =
      findBrowser() ?: throw inBrowser(job, WebSnapshotPdf.Reason.ENGINE_MISSING)
    // A fresh profile per attempt, removed afterwards, so the user's own profile is never
    // touched. Made on the IO dispatcher since it is disk work.
    val profile = withContext(Dispatchers.IO) { Files.createTempDirectory("web-snapshot-profile").toFile() }
    try {
      val reason = withContext(Dispatchers.IO) { print(browser, profile, job) }
      if (reason != null) {
        throw inBrowser(job, reason)
      }

      // Pdfium reports 0 when the file cannot be read, which is treated like a document with no
      // pages.
      val pages = pageCount(job.out)
      if (pages <= 0) {
        throw inBrowser(job, WebSnapshotPdf.Reason.EMPTY)
      }
      if (pages > 1000) {
        // Very long documents are still kept whole; this is only noted in the log.
        DiagnosticLog.record("web-snapshot", "key=${job.key} pages=$pages: kept whole (past 1000)")
      }
      return WebSnapshotPdf.Rendered(pages)
    } finally {
      // The throwaway profile is removed whatever happened.
      withContext(Dispatchers.IO) { profile.deleteRecursively() }
    }
  }

  /**
   * Runs the browser and says why nothing came of it. Null means a PDF was written to the
   * job's `out` and starts with a PDF header.
   */
  private suspend fun print(browser: Path, profile: File, job: WebSnapshotPdf.Job): WebSnapshotPdf.Reason? {
    // A stale file from an earlier failed attempt must not read as this run's output.
    job.out.delete()
    val command = BrowserLocator.arguments(browser, profile, job.out, job.html)
    val process =
      try {
        ProcessBuilder(command)
          .redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .start()
      } catch (e: Exception) {
        // The browser could not be launched at all.
        DiagnosticLog.record("web-snapshot", "key=${job.key} the browser did not start (${e.javaClass.simpleName})")
        return WebSnapshotPdf.Reason.ENGINE_FAILED
      }
    try {
      // The process is polled rather than waited on, so the deadline is kept.
      val deadline = System.currentTimeMillis() + timeoutMs
      while (true) {
        if (!process.isAlive) {
          // The process has ended, so a PDF counts only if the file exists, is non-empty and
          // starts with a PDF header; an exit code of zero alone is not taken as success.
          return if (job.out.isFile && job.out.length() > 0 && PdfHeader.isPdf(job.out)) {
            null
          } else {
            DiagnosticLog.record(
              "web-snapshot",
              "key=${job.key} the browser ended with ${process.exitValue()} and no PDF",
            )
            WebSnapshotPdf.Reason.ENGINE_FAILED
          }
        }
        // The deadline is checked only after the liveness check, so a browser that finished in its
        // last poll still has its output accepted.
        if (System.currentTimeMillis() > deadline) {
          return WebSnapshotPdf.Reason.RENDER_TIMEOUT
        }
        delay(POLL_MS)
      }
    } finally {
      // Runs on every return, timeout included, so a browser still running past the deadline, and
      // any helper processes it started, do not outlive the attempt.
      endTree(process)
    }
  }

  /**
   * Builds the failure for a page that could not be printed. When [fallBackToBrowser] is set,
   * a copy of the saved page folder is opened in the user's browser first, and the failure
   * records whether that succeeded.
   */
  private suspend fun inBrowser(job: WebSnapshotPdf.Job, reason: WebSnapshotPdf.Reason): WebSnapshotPdf.Failed =
    withContext(Dispatchers.IO) {
      if (!fallBackToBrowser) {
        DiagnosticLog.record("web-snapshot", "key=${job.key} not made here (${reason.wire})")
        return@withContext WebSnapshotPdf.Failed(reason)
      }
      // Any failure while copying or opening counts as not opened, so a failed fallback never
      // hides the original reason.
      val opened =
        runCatching {
          val root = openedRoot()
          // Only letters and digits of the key are kept, so it cannot add path separators or "..".
          // A key with none of them falls back to "page", and such keys then share one folder.
          val safe = job.key.filter { it.isLetterOrDigit() }.ifEmpty { "page" }
          // Clearing the folder first keeps files from an earlier copy of the same key from mixing
          // with this one.
          val folder = File(root, safe).apply { deleteRecursively() }
          job.folder.copyRecursively(folder, overwrite = true)
          // The page keeps its place relative to the saved folder, so relative links to assets
          // still resolve in the copy.
          val page = File(folder, job.html.relativeTo(job.folder).path)
          page.isFile && openInBrowser(page)
        }.getOrDefault(false)
      DiagnosticLog.record(
        "web-snapshot",
        "key=${job.key} not made here (${reason.wire})" + if (opened) ", opened in the browser" else "",
      )
      WebSnapshotPdf.Failed(reason, openedInBrowser = opened)
    }

  internal companion object {
    const val POLL_MS = 100L

    /** Kills the process together with everything it started. */
    fun endTree(process: Process) {
      // Descendants are killed before the parent, since once the parent is gone its children can
      // no longer be found through it. Each step ignores its own failure.
      runCatching { process.descendants().forEach { it.destroyForcibly() } }
      runCatching { process.destroyForcibly() }
    }

    /** Page count read with Pdfium; 0 when the file cannot be opened or read. */
    suspend fun pdfiumPageCount(pdf: File): Int {
      return runCatching {
        val document = PdfiumEngine.open(pdf)
        try {
          document.pageCount()
        } finally {
          document.close()
        }
      }.getOrDefault(0)
    }

    /**
     * Opens the page in the default browser. On Linux `xdg-open` is tried first; otherwise,
     * or if that fails, `java.awt.Desktop` is used.
     */
    fun openInDefaultBrowser(page: File): Boolean {
      if (DesktopPlatform.os == DesktopPlatform.Os.LINUX) {
        val opened =
          runCatching {
            ProcessBuilder("xdg-open", page.absolutePath)
              .redirectErrorStream(true)
              .start()
          }
        // Success here means only that xdg-open was started; its exit status is not awaited, so a
        // failure to open the page is not detected.
        if (opened.isSuccess) {
          return true
        }
      }
      return runCatching {
        // When browsing is unsupported, opening the file with its associated application is tried
        // instead; an unsupported desktop makes both calls throw and the result false.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          Desktop.getDesktop().browse(page.toURI())
        } else {
          Desktop.getDesktop().open(page)
        }
      }.isSuccess
    }
  }
}
